package kd.conc.conbs.business.service.amountcalc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Header totals are keyed by header field name, and row values are read from and written to the
 * entry (单据体) rows.
 */
public interface AmountCalcService {
    /**
     * 整单金额计算
     * @param bill bill
     * @param propertyKey propertyKey
     * @return 计算结果，key：表头总金额字段keyName；value：总金额
     */
    Map<String, BigDecimal> calcAllAmount(DynamicObject bill, AmountPropertyKey propertyKey);

    /**
     * 单行金额计算
     * @param bill bill
     * @param propertyKey propertyKey
     * @param index index
     * @return 计算结果，key：单据体金额字段keyName；value：行金额
     */
    Map<String, BigDecimal> calcAmount(DynamicObject bill, AmountPropertyKey propertyKey, int index);

    /**
     * 计算总金额
     * @param bill bill
     * @param fieldMapping key：表头字段keyName；value：单据体字段keyName
     * @param entryName 单据体key
     * @param entryChangeTypeKey 单据体变更类型key，传此key时，取消行不参与计算，null时为不过滤
     * @return 计算结果，key：表头字段keyName；value：总金额
     */
    Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping, String entryName, String entryChangeTypeKey);

    /**
     * 获取金额字段默认映射：表头字段名属于Key，单据体字段名属于Value
     * @return 默认金额字段映射
     */
    default Map<String, String> getHeadEntryFieldMapping() {
        // A new map is built on every call, so callers may add or remove pairs freely. Capacity 8
        // holds these five pairs without resizing, since the threshold is 8 × 0.75 = 6.
        Map<String, String> fieldMapping = new HashMap<>(8);
        fieldMapping.put("totalamount", "amount");  // 金额
        fieldMapping.put("totaltaxamount", "taxamount");    // 税额
        fieldMapping.put("totalallamount", "amountandtax");   // 价税合计
        fieldMapping.put("curtotalamount", "curamount");  // 本位金额
        fieldMapping.put("curtotalallamount", "curamountandtax"); // 本位币价税合计
        return fieldMapping;
    }
}
