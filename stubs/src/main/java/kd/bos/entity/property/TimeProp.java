// Stand-in for the platform's time property: seconds of the day.
package kd.bos.entity.property;

public class TimeProp extends IntegerProp {
}
