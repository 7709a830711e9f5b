// Stand-in for the platform's general string helpers.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String getEmpty() {
        return "";
    }

    public static String getStringValue(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean getBooleanValue(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
