// Stand-in for the platform's flexible (auxiliary) field property.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
