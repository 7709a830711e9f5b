// Stand-in for the platform's date format helper.
package kd.bos.entity.format;

import java.text.SimpleDateFormat;

public class DateFormat {
    /** The default date pattern: no user sets another here. */
    public String getDateFormat() {
        return "yyyy-MM-dd";
    }

    public SimpleDateFormat getDateTimeFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
