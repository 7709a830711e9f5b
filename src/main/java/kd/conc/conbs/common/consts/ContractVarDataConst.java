/*
 * Holds string keys for a contract variable's header settings, such as kind, type, default values
 * for each value type, text length, decimal scale and data scope, and for the entry that lists
 * drop-down options.
 */
package kd.conc.conbs.common.consts;

public class ContractVarDataConst {

    public static final String HEAD_IS_COMMON = "iscommon";
    /**
     * 排版字段
     **/
    // 表头
    public static final String HEAD_FIELD_KIND = "fieldkind";
    // 变量类型
    public static final String HEAD_FIELD_TYPE = "fieldtype";
    // 缺省值
    public static final String HEAD_DEFAULT_FIELD_VALUE = "defaultfieldvalue";
    // 缺省文本
    public static final String HEAD_DEFAULT_TEXT = "defaulttext";
    // 文本长度
    public static final String HEAD_DEFAULT_TEXT_MAX = "maxlength";
    /**
     * The values "maxlength" and "minlength" drop the "default" part that the constant names
     * carry.
     */
    public static final String HEAD_DEFAULT_TEXT_MIN = "minlength";
    // 金额
    public static final String HEAD_DEFAULT_DECIMAL = "defaultdecimal";
    // 小数位数
    public static final String HEAD_DEFAULT_DECIMAL_SCALE = "decimalscale";
    // 数据范围
    public static final String HEAD_DEFAULT_DECIMAL_DATASCOPE = "decimaldatascope";
    // 日期
    public static final String HEAD_DEFAULT_DATE = "defaultdate";
    // 复选框
    public static final String HEAD_DEFAULT_CHECK_BOX = "defaultcheckbox";
    // 所属基础资料
    public static final String HEAD_BASE_DATA_ENTITY = "basedataentity";
    // 选择器类型
    public static final String HEAD_BASE_DATA_TYPE ="basedatatype";
    // 缺省值
    public static final String HEAD_DEFAULT_BASE_DATA = "defaultbasedata";

    // 下拉框选项
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * ENTRY_ENTITY holds "entryentity", the same text as PickMappingConst.ENTRY_NAME and
     * XBillLogConst.ENTRY_DT.
     */
    public static final String ENTRY_COMBO_KEY = "combokey";
    public static final String ENTRY_COMBO_NAME = "comboname";
    public static final String ENTRY_IS_DEFAULT ="isdefault";

    /**
     * HEAD_VAR_TYPE ("vartype") is a separate key from HEAD_FIELD_TYPE ("fieldtype").
     */
    public static final String HEAD_VAR_TYPE = "vartype";
}
