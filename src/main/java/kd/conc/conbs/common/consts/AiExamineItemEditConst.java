/*
 * String codes for how a common function scheme is called and which tool it uses. Both groups
 * reuse "0" to "2", so a code only has meaning together with its field.
 */
package kd.conc.conbs.common.consts;

public class AiExamineItemEditConst {
    // 常用函数方案调用方式
    public static final String NON_CALL = "0";
    public static final String MANUAL_CALL = "1";
    public static final String AUTO_CALL = "2";

    // 常用函数方案
    public static final String DATE_INTERVAL_CALCULATOR = "0";
    // 数字转中文大写工具
    public static final String NUMBER_TO_CHINESE_CONVERTER = "1";
    // 自定义数字对比工具
    public static final String NUMBER_COMPARISON_TOOL = "2";
}
