// Stand-in for the module's decimal helpers: null-safe comparisons and percent shifts.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final RoundingMode DEFAULT_ROUNDING = RoundingMode.HALF_UP;

    public static BigDecimal getNotNull(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : ZERO;
    }

    /** Null or zero. */
    public static boolean isBlank(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static BigDecimal x100(BigDecimal value) {
        return value.movePointRight(2);
    }

    public static BigDecimal div100(BigDecimal value) {
        return value.movePointLeft(2);
    }

    /** Null counts as zero. */
    public static boolean largeThan(BigDecimal left, BigDecimal right) {
        return getNotNull(left).compareTo(getNotNull(right)) > 0;
    }

    public static boolean lessThan(BigDecimal left, BigDecimal right) {
        return largeThan(right, left);
    }

    public static boolean largeZero(BigDecimal value) {
        return largeThan(value, ZERO);
    }
}
