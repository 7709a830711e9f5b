/*
 * Fixes the null and scale rules of the decimal helpers and the grow-rate formula.
 */
package kd.conc.conbs.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class BigDecimalUtilTest {

    @Test
    void comparisonsIgnoreScaleAndTreatNullByRule() {
        // 1.0 and 1.00 are equal here, although BigDecimal.equals says no. Null never equals zero,
        // yet null counts as blank, as not zero and as larger than -1.
        assertTrue(BigDecimalUtil.equals(new BigDecimal("1.0"), new BigDecimal("1.00")));
        assertFalse(BigDecimalUtil.equals(null, BigDecimal.ZERO));
        assertTrue(BigDecimalUtil.isBlank(null));
        assertTrue(BigDecimalUtil.isNotZero(null));
        assertTrue(BigDecimalUtil.largeThan(null, new BigDecimal("-1")));
    }

    @Test
    void aGrowRateAddsItsShareOfTheAmount() {
        // 200 grown by 0.05 is 200 + 200 × 0.05 = 210; compareTo keeps the result's scale out of
        // the check.
        assertEquals(0, new BigDecimal("210").compareTo(BigDecimalUtil.getByGrowRate(new BigDecimal("200"), new BigDecimal("0.05"))));
    }
}
