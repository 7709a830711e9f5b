// Stand-in for the platform's Amount property, a decimal.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
