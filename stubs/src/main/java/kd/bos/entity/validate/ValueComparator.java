// Stand-in for the platform's empty-value test of a must-input check.
package kd.bos.entity.validate;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.ILocaleString;

public class ValueComparator {
    /** True where the value counts as not filled in: null, blank text, zero, no rows. */
    public boolean compareValue(Object value) {
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() == 0;
        }
        return value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
