// Stand-in for the platform's Price property, a decimal.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
