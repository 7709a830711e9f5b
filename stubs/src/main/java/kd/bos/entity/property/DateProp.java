// Stand-in for the platform's date property.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
