/*
 * Maps discount types to code strings with display names from MultiLangEnumBridge, including an
 * empty-type constant NULL alongside the rate, unit and amount types.
 */
package kd.conc.conbs.common.enums;

public enum DiscountTypeEnum {
    /**
     * 空
     */
    NULL(new MultiLangEnumBridge("空", "DiscountTypeEnum_0", "conc-conbs"), "NULL"),
    /**
     * 折扣率
     */
    DISRATE(new MultiLangEnumBridge("折扣率", "DiscountTypeEnum_1", "conc-conbs"), "A"),

    /**
     * 单位折扣
     */
    UNITDIS(new MultiLangEnumBridge("单位折扣", "DiscountTypeEnum_2", "conc-conbs"), "B"),

    /**
     * 折扣额
     */
    FIXEDDIS(new MultiLangEnumBridge("折扣额", "DiscountTypeEnum_3", "conc-conbs"), "C");

    private MultiLangEnumBridge bridge = null;
    private String value;
    DiscountTypeEnum(MultiLangEnumBridge bridge, String value){
        this.bridge = bridge;
        this.value = value;
    }

    public String getName(){
        return this.bridge.loadKDString();
    }

    public String getValue(){
        return this.value;
    }

    /**
     * Returns the display name of the first constant whose code equals the argument, e.g. "C"
     * gives the FIXEDDIS name; an unknown code returns null.
     */
    public static String getName(String value){
        String name = null;
        for (DiscountTypeEnum item : DiscountTypeEnum.values()) {
            if(value.equals(item.getValue())){
                name = item.getName();
                break;
            }
        }
        return name;
    }

}
