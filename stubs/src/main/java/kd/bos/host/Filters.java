// Part of the stand-in platform.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;

/**
 * Evaluates QFilters on records and reads dotted field paths ("org.number", "entryentity.vardata")
 * through base data references and entry rows.
 */
public final class Filters {
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

    private Filters() {
    }

    /** True where the record passes every filter. rows: the entry row to read for an entry's name, or null. */
    public static boolean test(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, record, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter filter, DynamicObject record, Map<String, DynamicObject> rows) {
        boolean result = filter.getConstant() != null ? filter.getConstant() : condition(filter, record, rows);
        for (Object[] nest : filter.getNests()) {
            boolean and = "and".equals(nest[0]);
            if (and && result || !and && !result) {
                result = test((QFilter) nest[1], record, rows);
            }
        }
        return result;
    }

    /**
     * Conditions are checked in memory on records that are already loaded, whereas the platform
     * turns a QFilter into SQL for its database. An operator outside the cases below throws
     * IllegalArgumentException.
     */
    private static boolean condition(QFilter filter, DynamicObject record, Map<String, DynamicObject> rows) {
        List<Object> values = values(record, filter.getProperty(), rows);
        String cp = filter.getCP();
        Object expected = filter.getValue();
        if (values.isEmpty()) {
            values.add(null);
        }
        switch (cp) {
            case "!=":
            case "<>":
                return values.stream().noneMatch(v -> same(v, expected));
            case "not in":
                return values.stream().noneMatch(v -> items(expected).stream().anyMatch(e -> same(v, e)));
            case "is not null":
                return values.stream().anyMatch(v -> !isNull(v));
            default:
                return values.stream().anyMatch(v -> matches(cp, v, expected));
        }
    }

    private static boolean matches(String cp, Object value, Object expected) {
        switch (cp) {
            case "=":
                return same(value, expected);
            case ">":
                return value != null && compare(value, expected) > 0;
            case ">=":
                return value != null && compare(value, expected) >= 0;
            case "<":
                return value != null && compare(value, expected) < 0;
            case "<=":
                return value != null && compare(value, expected) <= 0;
            case "in":
                return items(expected).stream().anyMatch(e -> same(value, e));
            case "like":
                return value != null && like(text(value), text(expected));
            case "ftlike":
                List<String> words = Arrays.asList(text(value).split("[,;\\s]+"));
                return items(expected).stream().anyMatch(e -> words.contains(text(e)));
            case "is null":
                return isNull(value);
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + cp);
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static boolean isNull(Object value) {
        return value == null || value instanceof String && ((String) value).isEmpty();
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) value));
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** Equality as a database compares: numbers by value, booleans against 1/0, text against its number. */
    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return isNull(a) && isNull(b);
        }
        return compare(a, b) == 0;
    }

    /** Orders two values: nulls first, numbers by value, dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            // a text value that reads as a date (a table without metadata keeps dates as text) compares as a date
            a = date(a);
            b = date(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return text(a).compareTo(text(b));
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static Object date(Object value) {
        return value instanceof String && DATE.matcher((String) value).matches() ? new DateTimeProp().convert(value) : value;
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(text(value)) || "true".equalsIgnoreCase(text(value));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return value instanceof String ? new BigDecimal(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object value) {
        Object plain = plain(value);
        return plain == null ? "" : plain.toString();
    }

    /** The first value at a path, or null. */
    public static Object first(DynamicObject record, String path, Map<String, DynamicObject> rows) {
        List<Object> values = values(record, path, rows);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The values at a dotted path. A base data field read as the last step gives the referenced id;
     * an entry gives one value per row (or the row given for it in rows).
     */
    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> rows) {
        List<Object> current = new ArrayList<>();
        current.add(record);
        String[] steps = path.trim().split("\\.");
        for (int i = 0; i < steps.length; i++) {
            boolean last = i == steps.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (item instanceof DynamicObject) {
                    step((DynamicObject) item, steps[i], last, rows, next);
                }
            }
            current = next;
        }
        return current;
    }

    private static void step(DynamicObject object, String name, boolean last, Map<String, DynamicObject> rows, List<Object> next) {
        DynamicProperty property = object.getDataEntityType().getProperty(name);
        if (property instanceof DynamicCollectionProperty) {
            DynamicObject row = rows == null ? null : rows.get(name);
            if (row != null) {
                next.add(row);
            } else {
                next.addAll((DynamicObjectCollection) object.get(property));
            }
        } else if (property instanceof DynamicComplexProperty) {
            next.add(last ? object.get(name + "_id") : object.get(property));
        } else if (property != null) {
            next.add(object.get(property));
        } else if (object.getDataEntityType().isOpen() || name.endsWith("_id")
                && object.getDataEntityType().getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
            next.add(object.get(name));
        }
    }
}
