/*
 * Codes direct ("0") and indirect ("1") exchange rates with display names from
 * MultiLangEnumBridge; isIndirectRate tests a raw field value, and getName(String) turns a code
 * into its label.
 */
package kd.conc.conbs.common.enums;

/**
 * 枚举：直接汇率、间接汇率
 */
public enum ExchangeTypeEnum {

    /**
     * 直接汇率
     */
    DIRECT(new MultiLangEnumBridge("直接汇率", "ExchangeTypeEnum_0", "conc-conbs"), "0"),

    /**
     * 间接汇率
     */
    INDIRECT(new MultiLangEnumBridge("间接汇率", "ExchangeTypeEnum_1", "conc-conbs"), "1");

    private String value;
    private MultiLangEnumBridge bridge = null;

    ExchangeTypeEnum(MultiLangEnumBridge bridge, String value){
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Only the String "1" counts as indirect; an Integer 1, null or any other type yields false,
     * since non-strings are rejected before comparing.
     */
    public static boolean isIndirectRate(Object value){
        if (value instanceof String){
            return INDIRECT.value.equals(value);
        }
        return false;
    }


    public String getName(){
        return this.bridge.loadKDString();
    }

    public String getValue(){
        return this.value;
    }

    public static String getName(String value){
        String name = null;
        for (ExchangeTypeEnum exchangeTypeEnum : ExchangeTypeEnum.values()) {
            if(value.equals(exchangeTypeEnum.getValue())){
                name = exchangeTypeEnum.getName();
                break;
            }
        }
        return name;
    }
}
