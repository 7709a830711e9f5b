// Stand-in for the platform's per-user format settings: the store keeps none, so the default formats.
package kd.bos.entity.format;

public class FormatObject {
    public DateFormat getDateFormat() {
        return new DateFormat();
    }
}
