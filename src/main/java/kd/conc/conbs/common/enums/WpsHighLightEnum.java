/*
 * Lists the WPS highlight colours, each with an integer code from 1 to 14 and a
 * MultiLangEnumBridge description; valuesOf resolves a code to its colour and getDesc gives the
 * display text.
 */
package kd.conc.conbs.common.enums;

/**
 * wps高亮颜色
 **/
public enum WpsHighLightEnum {
    /**
     * 黑色
     */
    wdBlack(1, new MultiLangEnumBridge("黑色", "WpsHighLightEnum_0", "conc-conbs")),
    /**
     * 蓝色
     */
    wdBlue(2, new MultiLangEnumBridge("蓝色", "WpsHighLightEnum_1", "conc-conbs")),
    /**
     * 青绿色
     */
    wdTurquoise(3, new MultiLangEnumBridge("青绿色", "WpsHighLightEnum_2", "conc-conbs")),
    /**
     * 鲜绿色
     */
    wdBrightGreen(4, new MultiLangEnumBridge("鲜绿色", "WpsHighLightEnum_3", "conc-conbs")),
    /**
     * 粉红色
     */
    wdPink(5, new MultiLangEnumBridge("粉红色", "WpsHighLightEnum_4", "conc-conbs")),
    /**
     * 红色
     */
    wdRed(6, new MultiLangEnumBridge("红色", "WpsHighLightEnum_5", "conc-conbs")),
    /**
     * 黄色
     */
    wdYellow(7, new MultiLangEnumBridge("黄色", "WpsHighLightEnum_6", "conc-conbs")),
    /**
     * 白色
     */
    wdWhite(8, new MultiLangEnumBridge("白色", "WpsHighLightEnum_7", "conc-conbs")),
    /**
     * 深蓝色
     */
    wdDarkBlue(9, new MultiLangEnumBridge("深蓝色", "WpsHighLightEnum_8", "conc-conbs")),
    /**
     * 青色
     */
    wdTeal(10, new MultiLangEnumBridge("青色", "WpsHighLightEnum_9", "conc-conbs")),
    /**
     * 绿色
     */
    wdGreen(11, new MultiLangEnumBridge("绿色", "WpsHighLightEnum_10", "conc-conbs")),
    /**
     * 紫色
     */
    wdViolet(12, new MultiLangEnumBridge("紫色", "WpsHighLightEnum_11", "conc-conbs")),
    /**
     * 深红色
     */
    wdDarkRed(13, new MultiLangEnumBridge("深红色", "WpsHighLightEnum_12", "conc-conbs")),
    /**
     * 深黄色
     */
    wdDarkYellow(14, new MultiLangEnumBridge("深黄色", "WpsHighLightEnum_13", "conc-conbs"));

    /**
     * Codes are distinct across the constants, so valuesOf finds at most one match; the boxed
     * Integer is compared with equals, never by reference.
     */
    private Integer code;
    private MultiLangEnumBridge bridge = null;
    WpsHighLightEnum(Integer code, MultiLangEnumBridge bridge){
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Integer.equals compares by value, so valuesOf(6) returns wdRed for any Integer holding 6; a
     * null, 0, 15 or other unknown code falls back to wdWhite rather than null, so callers cannot
     * tell an unknown code from a real white.
     */
    public static WpsHighLightEnum valuesOf(Integer code) {
        for (WpsHighLightEnum typeEnum : WpsHighLightEnum.values()) {
            if (typeEnum.getCode().equals(code)) {
                return typeEnum;
            }
        }
        return WpsHighLightEnum.wdWhite;
    }

    public Integer getCode(){
        return this.code;
    }

    /**
     * Loads the colour name through the bridge on every call.
     */
    public String getDesc(){
        return this.bridge.loadKDString();
    }
}
