package kd.conc.conbs.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.jupiter.api.Test;

class BigDecimalUtilTest {

    @Test
    void percentShiftsMoveThePointWithoutRounding() {
        assertEquals(new BigDecimal("12.5"), BigDecimalUtil.x100(new BigDecimal("0.125")));
        assertEquals(new BigDecimal("0.015"), BigDecimalUtil.div100(new BigDecimal("1.5")));
        assertEquals(new BigDecimal("0.12"), BigDecimalUtil.div100(new BigDecimal("12.345"), 2, RoundingMode.HALF_UP));
    }

    @Test
    void comparisonsIgnoreScaleAndTreatNullByRule() {
        assertTrue(BigDecimalUtil.equals(new BigDecimal("1.0"), new BigDecimal("1.00")));
        assertFalse(BigDecimalUtil.equals(null, BigDecimal.ZERO));
        assertTrue(BigDecimalUtil.isBlank(null));
        assertTrue(BigDecimalUtil.isNotZero(null));
        assertTrue(BigDecimalUtil.largeThan(null, new BigDecimal("-1")));
        assertFalse(BigDecimalUtil.large100(new BigDecimal("100.00")));
    }

    @Test
    void ratesGrowAndReduceTheAmount() {
        assertEquals(0, new BigDecimal("210").compareTo(BigDecimalUtil.getByGrowRate(new BigDecimal("200"), new BigDecimal("0.05"))));
        assertEquals(0, new BigDecimal("190").compareTo(BigDecimalUtil.getByReduceRate(new BigDecimal("200"), new BigDecimal("0.05"))));
    }

    @Test
    void directionIsSetByTheFirstNonBlankValue() {
        assertTrue(BigDecimalUtil.compareDirect(BigDecimal.ZERO, new BigDecimal("-2"), null, new BigDecimal("-5")));
        assertFalse(BigDecimalUtil.compareDirect(new BigDecimal("3"), BigDecimal.ZERO, new BigDecimal("-1")));
        assertTrue(BigDecimalUtil.compareDirect(null, BigDecimal.ZERO));
    }
}
