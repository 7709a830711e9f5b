/*
 * Computes a contract margin on a DynamicObject in either direction: the amount from
 * totalallamount and marginrate, or the rate from totalallamount and marginamount. Each public
 * method reads its two fields, delegates to a private calculator and writes the result back onto
 * the same entity.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class OutPerformHelper {
    /**
     * 计算保证金金额
     */
    public static void calcMarginAmount(DynamicObject entity){
        // The amount scale is resolved per entity by PerformAmountHelper, while the rate always
        // uses 2 decimals.
        int scale = PerformAmountHelper.getAmountScale(entity, 10);
        BigDecimal totalAllAmount = entity.getBigDecimal("totalallamount");
        BigDecimal marginRate = entity.getBigDecimal("marginrate");
        entity.set("marginamount",calcMarginAmount(totalAllAmount, marginRate, scale));
    }
    /**
     * 计算保证金比例
     */
    public static void calcMarginRate(DynamicObject entity){
        BigDecimal totalAllAmount = entity.getBigDecimal("totalallamount");
        BigDecimal marginAmount = entity.getBigDecimal("marginamount");
        entity.set("marginrate",calcMarginRate(totalAllAmount,marginAmount));
    }

    /**
     * 计算保证金比例
     */
    private static BigDecimal calcMarginRate(BigDecimal totalAllAmount, BigDecimal marginAmount){
        // If BigDecimalUtil judges either input blank, the rate is zero and no division takes
        // place.
        if(BigDecimalUtil.isBlank(totalAllAmount) || BigDecimalUtil.isBlank(marginAmount)){
            return BigDecimal.ZERO;
        }
        // The rate is a percentage: margin 50 on a total of 1000 gives 5000 / 1000 = 5.00.
        return BigDecimalUtil.x100(marginAmount).divide(totalAllAmount,2,BigDecimalUtil.DEFAULT_ROUNDING);
    }

    /**
     * 计算保证金金额
     */
    private static BigDecimal calcMarginAmount(BigDecimal totalAllAmount, BigDecimal marginRate, int scale){
        if(BigDecimalUtil.isBlank(totalAllAmount)){
            return BigDecimal.ZERO;
        }
        // A null rate counts as zero; a total of 1000 at rate 5 gives 1000 × 0.05 = 50, rounded to
        // the entity's amount scale.
        return totalAllAmount.multiply(BigDecimalUtil.div100(BigDecimalUtil.getNotNull(marginRate))).setScale(scale,BigDecimalUtil.DEFAULT_ROUNDING);
    }
}
