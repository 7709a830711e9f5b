// Stand-in for the platform's bill reference property: a base data reference to a bill.
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp implements IRefBillField {
}
