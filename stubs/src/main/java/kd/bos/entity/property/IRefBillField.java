// Stand-in for the platform's mark of a field that references a bill.
package kd.bos.entity.property;

public interface IRefBillField {
}
