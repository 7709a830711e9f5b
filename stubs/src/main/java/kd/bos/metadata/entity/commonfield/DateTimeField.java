// Stand-in for the platform's date-time field in entity metadata.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field {
}
