/*
 * Computes line and total amounts for a bill held as a DynamicObject. calcAllAmount and calcAmount
 * look up head and entry properties by the keys in an AmountPropertyKey and read the tax flag,
 * exchange rate, currency precisions and exchange type from the head. They feed each row's
 * quantity, prices, tax rate and discount into AmountInfo.calc and write the returned amounts back
 * onto the row. calcAllAmount sums the non-cancelled rows into head totals, while calcAmount
 * recalculates one row and returns its amounts. calcTotalAmount only adds up existing row values
 * through a head-to-entry field mapping, skipping cancelled rows when a change-type key is given;
 * the class keeps no state between calls.
 */
package kd.conc.conbs.business.service.amountcalc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.conc.conbs.common.enums.ChangeTypeEnum;
import kd.conc.conbs.common.enums.ExchangeTypeEnum;
import kd.conc.conbs.common.utils.BigDecimalUtil;

public class AmountCalcServiceImpl implements AmountCalcService {

    @Override
    public Map<String, BigDecimal> calcAllAmount(DynamicObject bill, AmountPropertyKey propertyKey) {

        // The result map stays empty on every early return below, so callers get an empty map
        // rather than null when the bill, entry or field properties are missing.
        Map<String, BigDecimal> totalAmountMap = new HashMap<>(8);

        if (bill == null) {
            return totalAmountMap;
        }
        // A null propertyKey falls back to AmountPropertyKey.getInstance(), so every key getter
        // used below is then called on that default set of field keys.
        if (propertyKey == null) {
            propertyKey = AmountPropertyKey.getInstance();
        }

        // 明细行集合
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(propertyKey.getEntryName());
        if (entry == null || entry.isEmpty()) {
            return totalAmountMap;
        }

        // 表头字段、单据体字段属性Map
        Map<String, DynamicProperty> headPropertyMap = getAmountProperties(bill, propertyKey.getHeadPropertyKeyArray());
        // Entry properties are resolved once from the first row's type and reused for every row in
        // the loop, so all rows are read and written through those same DynamicProperty objects.
        Map<String, DynamicProperty> entryPropertyMap = getAmountProperties(entry.get(0), propertyKey.getEntryPropertyKeyArray());
        // If none of the head keys or none of the entry keys exist on their types, nothing is
        // calculated and the rows are left untouched.
        if (headPropertyMap.isEmpty() || entryPropertyMap.isEmpty()) {
            return totalAmountMap;
        }

        // Head values are read through the properties found above; a head key missing from the
        // bill type gives null here.
        Boolean isTax = (Boolean) getValueFast(bill, headPropertyMap.get(propertyKey.getIsTax()));
        BigDecimal exRate = (BigDecimal) getValueFast(bill, headPropertyMap.get(propertyKey.getExChangeRate()));

        //结算币种
        DynamicObject settleCurrency = (DynamicObject) getValueFast(bill, headPropertyMap.get(propertyKey.getSettleCurrency()));

        Integer settleAmtPrecision = getAmountScale(settleCurrency);  // 结算币金额精度
        Integer settlePricePrecision = getPriceScale(settleCurrency); // 结算币单价精度
        Integer currencyAmtPrecision = getAmountScale((DynamicObject) getValueFast(bill, headPropertyMap.get(propertyKey.getCurrency()))); //本位币金额精度
        String exchangeType = (String) getValueFast(bill, headPropertyMap.get(propertyKey.getExchangeType()));
        // Holds the result of ExchangeTypeEnum.isIndirectRate and is handed to AmountInfo as its
        // indirect-rate flag.
        boolean isDirectRate = ExchangeTypeEnum.isIndirectRate(exchangeType);

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : entry) {
            BigDecimal qty = (BigDecimal) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getQty()));
            BigDecimal price = (BigDecimal) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getPrice()));
            BigDecimal priceAndTax = (BigDecimal) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getPriceAndTax()));
            BigDecimal taxRate = (BigDecimal) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getTaxRate()));
            String discountType = (String) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getDiscountType()));
            BigDecimal discountRate = (BigDecimal) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getDiscountRate()));

            // Every row, cancelled or not, is recalculated and has its amounts written back by
            // batchSetAmountValue; the change type only decides whether the row counts toward the
            // totals.
            AmountInfo amountInfo = getAmount(isTax, qty, price, priceAndTax, taxRate, discountType, discountRate, exRate,
                    settlePricePrecision, settleAmtPrecision, currencyAmtPrecision, isDirectRate, propertyKey);

            // 设置单据体行金额
            batchSetAmountValue(dynamicObject, entryPropertyMap, amountInfo.getAmountMap());

            // 累加行金额，取消行不参与总金额计算
            String changeType = (String) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getChangeType()));
            // Example: rows with amounts 100 and 40, the second of change type CANCEL, give a
            // total amount of 100, while both rows still hold their recalculated amounts.
            if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                totalAmount = totalAmount.add(amountInfo.getAmount());
                totalTaxAmount = totalTaxAmount.add(amountInfo.getTaxAmount());
                totalAllAmount = totalAllAmount.add(amountInfo.getAmountAndTax());
            }
        }

        // Totals are stored under the head keys from propertyKey; mapPutNotNull drops any total
        // whose key getter returns null.
        mapPutNotNull(totalAmountMap, propertyKey.getTotalAmount(), totalAmount);
        mapPutNotNull(totalAmountMap, propertyKey.getTotalTaxAmount(), totalTaxAmount);
        mapPutNotNull(totalAmountMap, propertyKey.getTotalAllAmount(), totalAllAmount);

        return totalAmountMap;
    }

    @Override
    public Map<String, BigDecimal> calcAmount(DynamicObject bill, AmountPropertyKey propertyKey, int index) {

        Map<String, BigDecimal> totalAmountMap = new HashMap<>(8);

        if (bill == null) {
            return totalAmountMap;
        }
        if (propertyKey == null) {
            propertyKey = AmountPropertyKey.getInstance();
        }

        // 明细行集合
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(propertyKey.getEntryName());
        // Returns empty when index is at or past the end: with three rows, entry.size() - 1 is 2,
        // so index 3 takes this branch.
        if (entry == null || entry.size() - 1 < index) {
            return totalAmountMap;
        }
        DynamicObject dynamicObject = entry.get(index);

        // 表头字段、单据体字段属性Map
        Map<String, DynamicProperty> headPropertyMap = getAmountProperties(bill, propertyKey.getHeadPropertyKeyArray());
        // Unlike calcAllAmount, the entry properties here come from the requested row itself
        // rather than from the first row.
        Map<String, DynamicProperty> entryPropertyMap = getAmountProperties(dynamicObject, propertyKey.getEntryPropertyKeyArray());
        if (headPropertyMap.isEmpty() || entryPropertyMap.isEmpty()) {
            return totalAmountMap;
        }

        Boolean isTax = (Boolean) getValueFast(bill, headPropertyMap.get(propertyKey.getIsTax()));
        BigDecimal exRate = (BigDecimal) getValueFast(bill, headPropertyMap.get(propertyKey.getExChangeRate()));

        //结算币种
        DynamicObject settleCurrency = (DynamicObject) getValueFast(bill, headPropertyMap.get(propertyKey.getSettleCurrency()));

        Integer settleAmtPrecision = getAmountScale(settleCurrency);  // 结算币金额精度
        Integer settlePricePrecision = getPriceScale(settleCurrency); // 结算币单价精度
        Integer currencyAmtPrecision = getAmountScale((DynamicObject) getValueFast(bill, headPropertyMap.get(propertyKey.getCurrency()))); //本位币金额精度
        String exchangeType = (String) getValueFast(bill, headPropertyMap.get(propertyKey.getExchangeType()));
        boolean isDirectRate = ExchangeTypeEnum.isIndirectRate(exchangeType);


        BigDecimal qty = (BigDecimal) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getQty()));
        BigDecimal price = (BigDecimal) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getPrice()));
        BigDecimal priceAndTax = (BigDecimal) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getPriceAndTax()));
        BigDecimal taxRate = (BigDecimal) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getTaxRate()));
        String discountType = (String) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getDiscountType()));
        BigDecimal discountRate = (BigDecimal) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getDiscountRate()));

        AmountInfo amountInfo = getAmount(isTax, qty, price, priceAndTax, taxRate, discountType, discountRate, exRate,
                settlePricePrecision, settleAmtPrecision, currencyAmtPrecision, isDirectRate, propertyKey);

        // 设置单据体行金额
        batchSetAmountValue(dynamicObject, entryPropertyMap, amountInfo.getAmountMap());

        // 返回行金额，取消行不返回
        String changeType = (String) getValueFast(dynamicObject, entryPropertyMap.get(propertyKey.getChangeType()));
        // For a cancelled row the amounts are still written onto the row, but the returned map
        // stays empty; otherwise it is keyed by the entry amount field keys.
        if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
            mapPutNotNull(totalAmountMap, propertyKey.getAmount(), amountInfo.getAmount());
            mapPutNotNull(totalAmountMap, propertyKey.getTaxAmount(), amountInfo.getTaxAmount());
            mapPutNotNull(totalAmountMap, propertyKey.getAmountAndTax(), amountInfo.getAmountAndTax());
        }
        return totalAmountMap;
    }

    @Override
    public Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping, String entryName, String entryChangeTypeKey) {

        // 初始化结果Map：表头字段keyName对应总金额
        Map<String, BigDecimal> calcResult = new HashMap<>(8);

        DynamicObjectType billType = bill.getDynamicObjectType();
        // 过滤：保留表头存在的字段
        Map<String, String> filteredMapping = mappingFilter(billType, fieldMapping);
        if (filteredMapping.isEmpty()) {
            return calcResult;
        }
        // Every surviving head key is seeded with zero, so the result lists those keys even when
        // the entry is empty, and the additions below always find a value to add to.
        for (String headField : filteredMapping.keySet()) {
            calcResult.put(headField, BigDecimal.ZERO);
        }

        DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
        if (entry == null || entry.isEmpty()) {
            return calcResult;
        }

        DynamicObjectType entryType = entry.get(0).getDynamicObjectType();
        // 单据体字段属性Map：表头字段keyName -> 单据体字段Property
        Map<String, DynamicProperty> entryFieldProperties = getEntryFieldProperties(entryType, filteredMapping);
        if (entryFieldProperties.isEmpty()) {
            return calcResult;
        }
        // 若有变更类型字段、且单据体的非取消行才参与计算
        DynamicProperty changeTypeProp = entryChangeTypeKey == null ? null : entryType.getProperty(entryChangeTypeKey);
        for (DynamicObject dynamicObject : entry) {
            if (changeTypeProp != null) {
                if (ChangeTypeEnum.isCancel((String) changeTypeProp.getValueFast(dynamicObject))) {
                    continue;
                }
            }
            for (Map.Entry<String, DynamicProperty> propertyEntry : entryFieldProperties.entrySet()) {
                String headKey = propertyEntry.getKey();
                // Adds the row's value, after BigDecimalUtil.getNotNull, to the running total of
                // the head key; amounts 30 and 20 on two non-cancelled rows make totalamount 50.
                calcResult.put(headKey, calcResult.get(headKey).add(BigDecimalUtil.getNotNull(propertyEntry.getValue().getValueFast(dynamicObject))));
            }
        }
        return calcResult;
    }

    /**
     * 金额精度
     * @param currency 币种
     * @return 币种为null时返回null
     */
    public Integer getAmountScale(DynamicObject currency) {
        // The amount precision is read from the currency's amtprecision field; a null currency
        // yields null, which getAmount then leaves unset on AmountInfo.
        return currency == null ? null : currency.getInt("amtprecision");
    }

    /**
     * 价格精度
     * @param currency 币种
     * @return 固定精度10
     */
    private Integer getPriceScale(DynamicObject currency) {
        // The currency argument is not used; the settlement price precision is 10 for any
        // currency, including null.
        return 10;
    }


    /**
     * 根据字段key获取字段属性，不存在的字段不放入
     * @return Map<String, DynamicProperty>
     */
    private Map<String, DynamicProperty> getAmountProperties(DynamicObject dynamicObject, String[] propertyKeys) {
        // Keys absent from the type get no entry, which lets callers test isEmpty() and makes
        // getValueFast return null for them.
        Map<String, DynamicProperty> propertyMap = new HashMap<>(16);
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        for (String propertyKey : propertyKeys) {
            mapPutNotNull(propertyMap, propertyKey, dynamicObjectType.getProperty(propertyKey));
        }
        return propertyMap;
    }

    private <T> void mapPutNotNull(Map<String, T> map, String key, T value) {
        // Skips both null keys and null values, so a map filled through this method never holds
        // null on either side.
        if (key == null || value == null) {
            return;
        }
        map.put(key, value);
    }

    private Object getValueFast(DynamicObject dynamicObject, DynamicProperty property) {
        if (property == null) {
            return null;
        }
        return property.getValueFast(dynamicObject);
    }

    /**
     * The keys of amountKV are matched against propertyMap; any amount whose key has no resolved
     * property is skipped by setValueFast.
     */
    private void batchSetAmountValue(DynamicObject dynamicObject, Map<String, DynamicProperty> propertyMap, Map<String, Object> amountKV) {
        if (amountKV == null || amountKV.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : amountKV.entrySet()) {
            setValueFast(dynamicObject, propertyMap.get(entry.getKey()), entry.getValue());
        }
    }

    private void setValueFast(DynamicObject dynamicObject, DynamicProperty property, Object value) {
        if (property == null) {
            return;
        }
        property.setValueFast(dynamicObject, value);
    }

    /**
     * 获取行参数对应明细的相关金额
     *
     * @param isTax              是否含税
     * @param qty                数量
     * @param price              单价
     * @param priceAndTax        含税单价
     * @param taxRate            税率
     * @param discountType       折扣方式
     * @param discount           折扣率
     * @param exchangeRate       本币汇率
     * @param settlePricePrecision   结算币单价精度
     * @param settleAmtPrecision     结算币金额精度
     * @param currencyAmtPrecision   本位币金额精度
     * @param indirectExchangeRate   是否间接汇率
     * @param propertyKey        字段key
     * @return 计算后的金额信息
     */
    private AmountInfo getAmount(Boolean isTax, BigDecimal qty, BigDecimal price, BigDecimal priceAndTax, BigDecimal taxRate,
                                 String discountType, BigDecimal discount, BigDecimal exchangeRate, Integer settlePricePrecision, Integer settleAmtPrecision,
                                 Integer currencyAmtPrecision, Boolean indirectExchangeRate, AmountPropertyKey propertyKey) {
        // Only non-null inputs are copied onto AmountInfo, so a missing field keeps whatever
        // default AmountInfo has rather than being overwritten with null.
        AmountInfo amountInfo = new AmountInfo();
        ifNotNull(isTax, amountInfo::setTax);
        ifNotNull(qty, amountInfo::setQty);
        ifNotNull(price, amountInfo::setPrice);
        ifNotNull(priceAndTax, amountInfo::setPriceAndTax);
        ifNotNull(taxRate, amountInfo::setTaxRate);
        ifNotNull(discount, amountInfo::setDiscountRate);
        ifNotNull(exchangeRate, amountInfo::setExChangeRate);
        ifNotNull(settlePricePrecision,amountInfo::setSettlePricePrecision);
        ifNotNull(settleAmtPrecision,amountInfo::setSettleAmtPrecision);
        ifNotNull(currencyAmtPrecision,amountInfo::setCurrencyAmtPrecision);
        ifNotNull(indirectExchangeRate,amountInfo::setIndirectExRate);
        ifNotNull(propertyKey,amountInfo::setPropertyKey);

        // A null or empty discount type is likewise not set.
        if (StringUtils.isNotEmpty(discountType)){
            amountInfo.setDiscountType(discountType);
        }
        // The calculation itself happens in AmountInfo.calc, whose result supplies the row amount
        // map and the amount, tax and amount-and-tax values that the callers write back and sum.
        return amountInfo.calc();
    }

    /**
     * 如果值不为null，执行consumer操作
     */
    private <T> void ifNotNull(T param, Consumer<T> consumer) {
        if (param != null) {
            consumer.accept(param);
        }
    }

    /**
     * 过滤：保留表头存在的字段
     */
    private static Map<String, String> mappingFilter(DynamicObjectType billType, Map<String, String> fieldMapping) {
        // Only the head field is checked here; whether the mapped entry field exists is checked
        // later by getEntryFieldProperties.
        Map<String, String> filteredMapping = new HashMap<>(8);
        Set<Map.Entry<String, String>> entries = fieldMapping.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            if (billType.getProperty(key) == null) {
                continue;
            }
            filteredMapping.put(key, entry.getValue());
        }
        return filteredMapping;
    }

    /**
     * 获取单据体字段Map属性：表头字段keyName -> 单据体字段Property
     */
    private static Map<String, DynamicProperty> getEntryFieldProperties(DynamicObjectType entryType, Map<String, String> filteredMapping) {
        Map<String, DynamicProperty> entryFieldProperties = new HashMap<>(8);
        for (Map.Entry<String, String> entry : filteredMapping.entrySet()) {
            // Looks up the entry field named by the mapping value and keys the found property by
            // the head field name, so calcTotalAmount can add straight into its result under head
            // keys.
            DynamicProperty property = entryType.getProperty(entry.getValue());
            if (property != null) {
                entryFieldProperties.put(entry.getKey(), property);
            }
        }
        return entryFieldProperties;
    }

}
