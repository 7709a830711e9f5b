/*
 * Null-aware helpers for BigDecimal: scaling by 100 through decimal-point shifts, comparisons by
 * value that ignore scale, growth or reduction by a rate, and a check that nonzero values share
 * one sign. The comparison helpers build on equals, notEquals and largeThan, which treat null in
 * three ways. Equals-based checks keep null apart from zero, largeThan and its callers read null
 * as zero, and isBlank counts null and zero alike.
 */
package kd.conc.conbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {
    public final static BigDecimal ZERO = BigDecimal.ZERO;
    public final static BigDecimal ONE = BigDecimal.ONE;
    public final static BigDecimal HUNDRED = new BigDecimal("100");
    public final static int DEFAULT_SCALE = 10;
    public final static RoundingMode DEFAULT_ROUNDING = RoundingMode.HALF_UP;
    /**
     * Shifting the point two places multiplies or divides by 100 exactly, with no rounding.
     */
    private final static int POINT_MOVE = 2;

    /**
     * Returns a BigDecimal if the given object is a BigDecimal;
     * otherwise, returns BigDecimal Zero
     *
     * @param object field value coming from the data entity
     * @return Returns a BigDecimal or
     * Returns a BigDecimal containing zero if the given object is not a BigDecimal.
     **/
    public static BigDecimal getNotNull(Object object) {
        if (object instanceof BigDecimal) {
            return (BigDecimal) object;
        }
        return ZERO;
    }

    /**
     * Example: 1.5 becomes 150 with scale 0, and 150 passed to div100 becomes 1.50.
     */
    public static BigDecimal x100(BigDecimal num) {
        return num.movePointRight(POINT_MOVE);
    }

    public static BigDecimal div100(BigDecimal num) {
        return num.movePointLeft(POINT_MOVE);
    }

    /**
     * Rounds after the shift: 12345 with scale 1 and HALF_UP becomes 123.45 and then 123.5.
     */
    public static BigDecimal div100(BigDecimal num, int scale, RoundingMode roundingMode) {
        return num.movePointLeft(POINT_MOVE).setScale(scale, roundingMode);
    }

    public static boolean equals(BigDecimal num1, BigDecimal num2) {
        // Two nulls are equal and one null is unequal, so isZero(null) is false.
        if (num1 == null && num2 == null) return true;
        if (num1 == null || num2 == null) return false;
        // BigDecimal.equals 和 String.equals 必须精确到小数位数一致，故用 compareTo
        return num1.compareTo(num2) == 0;
    }

    public static boolean isZero(BigDecimal num) {
        return equals(num, ZERO);
    }

    public static boolean isBlank(BigDecimal num) {
        if (num == null) return true;
        return isZero(num);
    }

    public static boolean notEquals(BigDecimal num1, BigDecimal num2) {
        if (num1 == null && num2 == null) return false;
        if (num1 == null || num2 == null) return true;
        return num1.compareTo(num2) != 0;
    }

    public static boolean isNotBlank(BigDecimal num) {
        return !isBlank(num);
    }

    /**
     * Null counts as not zero here, whereas isNotBlank(null) is false.
     */
    public static boolean isNotZero(BigDecimal num) {
        return notEquals(num, ZERO);
    }

    public static boolean largeThan(BigDecimal num1, BigDecimal num2) {
        // Nulls are read as zero, so largeThan(null, -1) is true; lessThan swaps its arguments and
        // inherits this rule.
        if (num1 == null) num1 = ZERO;
        if (num2 == null) num2 = ZERO;
        return num1.compareTo(num2) > 0;
    }

    public static boolean lessThan(BigDecimal num1, BigDecimal num2) {
        return largeThan(num2, num1);
    }

    public static boolean largeZero(BigDecimal num) {
        return largeThan(num, ZERO);
    }

    public static boolean large100(BigDecimal num) {
        return largeThan(num, HUNDRED);
    }

    /**
     * The rate is a fraction: 200 with 0.1 gives 200 + 20.0 = 220.0, and 200 with 10 gives 2200.
     */
    public static BigDecimal getByGrowRate(BigDecimal num, BigDecimal growRate) {
        return num.add(num.multiply(growRate));
    }

    public static BigDecimal getByReduceRate(BigDecimal num, BigDecimal reduceRate) {
        return num.subtract(num.multiply(reduceRate));
    }

    // 判断所有非空非零数的正负方向是否一致
    public static boolean compareDirect(BigDecimal... numbers) {
        // Fewer than two numbers cannot disagree in sign.
        if (numbers == null || numbers.length < 2) {
            return true;
        }
        // The first non-null, nonzero value fixes the sign; if all values are null or zero, the
        // answer is true.
        int index = -1;
        int direct = 0;
        for (int i = 0; i < numbers.length; i++) {
            BigDecimal number = numbers[i];
            if (isNotBlank(number)) {
                index = i;
                direct = number.signum();
                break;
            }
        }
        if (index == -1) {
            return true;
        }
        // Later null or zero values are skipped, so (0, 5, null, 3) gives true and (2, -1) gives
        // false.
        for (int i = index + 1; i < numbers.length; i++) {
            BigDecimal number = numbers[i];
            if (isNotBlank(number)) {
                if (direct != number.signum()) {
                    return false;
                }
            }
        }
        return true;
    }

}
