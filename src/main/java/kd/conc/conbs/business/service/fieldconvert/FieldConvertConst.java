/*
 * Property keys of the mscon_fieldconvertrule entity, used when loading rules and by the analyzer.
 * Main rule rows use the fieldtype, targetvalue and convertcondition keys. Rows of the
 * cascadefieldentry entry use entryfieldtype, entrytargetvalue and cascadecondition instead. The
 * analyzer tells the two apart by comparing a row's type name with ENTITY_NAME.
 */
package kd.conc.conbs.business.service.fieldconvert;

/**
 * convertfield and cascadefield hold either a header field name or "entry.field" for a field
 * inside an entry.
 */
public class FieldConvertConst {

    // region 实体标识

    /**
     * 字段转换规则
     */
    public static final String ENTITY_NAME = "mscon_fieldconvertrule";

    /**
     * 转换类型标识
     */
    public static final String CONVERT_KEY = "convertkey";

    /**
     * 实体
     */
    public static final String CONVERT_ENTITY = "convertentity";

    /**
     * 字段
     */
    public static final String CONVERT_FIELD = "convertfield";

    /**
     * 字段类型
     */
    public static final String FIELD_TYPE = "fieldtype";

    /**
     * 原始值
     */
    public static final String ORIGIN_VALUE = "originvalue";

    /**
     * 目标值
     */
    public static final String TARGET_VALUE = "targetvalue";

    /**
     * 转换条件
     */
    public static final String CONVERT_CONDITION = "convertcondition";

    /**
     * 级联字段
     */
    public static final String CASCADE_FIELD_ENTRY = "cascadefieldentry";

    /**
     * 字段
     */
    public static final String CASCADE_FIELD = "cascadefield";

    /**
     * 字段类型
     */
    public static final String ENTRY_FIELD_TYPE = "entryfieldtype";

    /**
     * 目标值
     */
    public static final String ENTRY_TARGET_VALUE = "entrytargetvalue";
    /**
     * 转换条件
     */
    public static final String CASCADE_CONDITION = "cascadecondition";


    // endregion

}
