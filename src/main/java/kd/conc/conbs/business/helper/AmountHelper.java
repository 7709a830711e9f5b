/*
 * Static entry points for amount calculation. Each method creates a new AmountCalcServiceImpl and
 * passes its arguments straight to the service method of the same name, so no state is kept
 * between calls. The two-argument getAmountScale builds on the one-argument form to supply a
 * fallback precision.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.conc.conbs.business.service.amountcalc.AmountCalcServiceImpl;
import kd.conc.conbs.business.service.amountcalc.AmountPropertyKey;

public class AmountHelper {

    /**
     * 计算所有金额
     * @param bill 单据
     * @param amountPropertyKey 金额字段设置
     */
    public static Map<String, BigDecimal> calcAllAmount(DynamicObject bill, AmountPropertyKey amountPropertyKey) {
        AmountCalcServiceImpl service = new AmountCalcServiceImpl();
        return service.calcAllAmount(bill, amountPropertyKey);
    }

    /**
     * 计算指定分录行的金额
     * @param bill 单据
     * @param amountPropertyKey 金额字段设置
     * @param rowIndex 分录行索引
     */
    public static Map<String, BigDecimal> calcAmount(DynamicObject bill, AmountPropertyKey amountPropertyKey, int rowIndex) {
        AmountCalcServiceImpl service = new AmountCalcServiceImpl();
        return service.calcAmount(bill, amountPropertyKey, rowIndex);
    }

    /**
     * 计算单据金额总计
     * @param bill 单据
     * @param fieldMapping 字段映射
     * @param entryName 分录标识
     * @param entryChangeTypeKey 分录变更类型字段 key
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping, String entryName, String entryChangeTypeKey) {
        AmountCalcServiceImpl service = new AmountCalcServiceImpl();
        return service.calcTotalAmount(bill, fieldMapping, entryName, entryChangeTypeKey);
    }

    /**
     * 获取金额精度
     */
    public static Integer getAmountScale(DynamicObject currency) {
        AmountCalcServiceImpl service = new AmountCalcServiceImpl();
        return service.getAmountScale(currency);
    }

    /**
     * 获取金额精度，取不到时返回默认精度
     */
    public static int getAmountScale(DynamicObject currency, int defaultScale) {
        // A null scale from the service falls back to defaultScale: a currency with no scale and a
        // default of 2 returns 2. A non-null scale is unboxed and returned unchanged.
        Integer scale = AmountHelper.getAmountScale(currency);
        return scale == null ? defaultScale : scale;
    }
}
