// Stand-in for the platform's Qty property, a decimal.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
