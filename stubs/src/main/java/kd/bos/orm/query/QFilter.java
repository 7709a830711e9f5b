// Stand-in for the platform's query filter: property, operator and value, joined with and/or.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host evaluates it on the records held in memory (kd.bos.host.Filters).
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final Boolean constant;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, Boolean constant) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
        this.constant = constant;
    }

    /** Only the constant expressions "1=1" and "1!=1" are read. */
    public static QFilter of(String expression, Object... params) {
        // Any other expression throws here, and params are never read, unlike the platform's
        // QFilter.of, which parses general expressions and fills their ? placeholders from params.
        String text = expression.replace(" ", "");
        if ("1=1".equals(text) || "1!=1".equals(text)) {
            return new QFilter(null, null, null, "1=1".equals(text));
        }
        throw new IllegalArgumentException("Unsupported filter expression: " + expression);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** Matches where any of the fields holds any of the values as a whole word. */
    public static QFilter ftlike(String[] values, String[] properties) {
        QFilter filter = null;
        for (String property : properties) {
            QFilter one = new QFilter(property, "ftlike", Arrays.asList(values));
            filter = filter == null ? one : filter.or(one);
        }
        return filter;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The constant value of "1=1" or "1!=1"; null for a filter on a property. */
    public Boolean getConstant() {
        return constant;
    }

    /** The filters joined to this one, each as {"and" or "or", QFilter}, in order. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(constant != null ? (constant ? "1=1" : "1!=1")
                : property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
