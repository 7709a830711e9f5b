/*
 * Names the head and entry fields that amount calculation reads and writes, shared through one
 * instance. Values are fixed at construction and the class has no setters, so every caller of
 * getInstance sees the same keys. The two array methods group the keys for the head and for the
 * entry named by getEntryName. The single getters each name one field, for code that reads or
 * writes a specific value.
 */
package kd.conc.conbs.business.service.amountcalc;

/**
 * 金额计算字段设置：金额计算读写的表头、单据体字段标识。
 * The defaults are the fields of the perform bill's subject-matter entry (objectentry). Keys
 * missing from a bill's type are skipped by AmountCalcServiceImpl, so one key set serves bills
 * that lack the discount, exchange-rate or local-currency fields.
 */
public class AmountPropertyKey {

    /**
     * Created eagerly when the class loads; since it holds only fixed strings, callers can share
     * it.
     */
    private static final AmountPropertyKey INSTANCE = new AmountPropertyKey();

    // 单据体标识
    private String entryName = "objectentry";

    // 表头：是否含税、汇率、结算币、本位币、换算方式
    private String isTax = "istax";
    private String exChangeRate = "exchangerate";
    private String settleCurrency = "settlecurrency";
    private String currency = "currency";
    private String exchangeType = "exchangetype";
    // 表头：金额、税额、价税合计
    private String totalAmount = "totalamount";
    private String totalTaxAmount = "totaltaxamount";
    private String totalAllAmount = "totalallamount";

    // 单据体：数量、单价、含税单价、税率
    private String qty = "qty";
    private String price = "price";
    private String priceAndTax = "priceandtax";
    private String taxRate = "taxrate";
    // 单据体：折扣方式、折扣率、折扣额
    private String discountType = "discounttype";
    private String discountRate = "discountrate";
    private String discountAmount = "discountamount";
    // 单据体：变更类型
    private String changeType = "objectentrychangetype";
    // 单据体：金额、税额、价税合计
    private String amount = "amount";
    private String taxAmount = "taxamount";
    private String amountAndTax = "amountandtax";
    // 单据体：本位币金额、本位币税额、本位币价税合计
    private String curAmount = "curamount";
    private String curTaxAmount = "curtaxamount";
    private String curAmountAndTax = "curamountandtax";

    /**
     * 默认字段设置（共享实例）
     */
    public static AmountPropertyKey getInstance() {
        // Always the same object; there is no way to obtain a differently configured key set.
        return INSTANCE;
    }

    /**
     * 表头字段标识
     */
    public String[] getHeadPropertyKeyArray() {
        // A new array on every call, so a caller changing its copy does not affect others; the tax
        // flag, rate and currency keys come before the three totals.
        return new String[]{isTax, exChangeRate, settleCurrency, currency, exchangeType,
                totalAmount, totalTaxAmount, totalAllAmount};
    }

    /**
     * 单据体字段标识：计算的入参与结果字段
     */
    public String[] getEntryPropertyKeyArray() {
        // Also a fresh array per call: fourteen keys, running from the quantity and price inputs
        // through discount and change type to the amount, tax and local-currency results.
        return new String[]{qty, price, priceAndTax, taxRate, discountType, discountRate, discountAmount,
                changeType, amount, taxAmount, amountAndTax, curAmount, curTaxAmount, curAmountAndTax};
    }

    /**
     * Every key returned by getEntryPropertyKeyArray is a field of this entry.
     */
    public String getEntryName() {
        return entryName;
    }

    public String getIsTax() {
        return isTax;
    }

    public String getExChangeRate() {
        return exChangeRate;
    }

    public String getSettleCurrency() {
        return settleCurrency;
    }

    public String getCurrency() {
        return currency;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public String getTotalAllAmount() {
        return totalAllAmount;
    }

    public String getQty() {
        return qty;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceAndTax() {
        return priceAndTax;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    /**
     * Unlike the other entry keys, this one carries the entry name as a prefix.
     */
    public String getChangeType() {
        return changeType;
    }

    public String getAmount() {
        return amount;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public String getAmountAndTax() {
        return amountAndTax;
    }

    public String getCurAmount() {
        return curAmount;
    }

    public String getCurTaxAmount() {
        return curTaxAmount;
    }

    public String getCurAmountAndTax() {
        return curAmountAndTax;
    }
}
