/*
 * Holds the form id and field keys of a change log. The header links a source bill, by id, number,
 * entity and version, to a related bill, with creator, time, reason and change status. An entry
 * records each changed field by row id, parent row id, entry key and field key, with before and
 * after values and a change type.
 */
package kd.conc.conbs.common.consts;

/**
 * SRCBILLID and SRCBILLENTITY match ConPerformTplConst's source-bill keys, BIZTIME its BIZ_TIME,
 * and ENTRY_DT the "entryentity" used in other classes.
 */
public class XBillLogConst {
    /**
     * 表单id
     */
    public static final String PLAT_XBILLLOG = "plat_xbilllog";

    /**
     * 源单据id
     */
    public static final String SRCBILLID = "srcbillid";

    /**
     * 源单据编号
     */
    public static final String SRCBILLNO = "srcbillno";

    /**
     * 源单据实体
     */
    public static final String SRCBILLENTITY = "srcbillentity";

    /**
     * 源单据版本
     */
    public static final String SRCBILLVERSION = "srcbillversion";

    /**
     * 关联单据标识
     */
    public static final String XBILLID = "xbillid";

    /**
     * 关联单据编码
     */
    public static final String XBILLNO = "xbillno";

    /**
     * 关联单据实体
     */
    public static final String XBILLENTITY = "xbillentity";

    /**
     * 创建者
     */
    public static final String CREATOR = "creator";

    /**
     * 业务时间
     */
    public static final String BIZTIME = "biztime";

    /**
     * 变更原因
     */
    public static final String XREASON = "xreason";

    /**
     * 变更状态
     */
    public static final String CHANGESTATUS = "changestatus";

    /**
     * 分录编号
     */
    public static final String ENTRY_DT = "entryentity";

    /**
     * 行号
     */
    public static final String ROWID = "rowid";

    /**
     * 父行号
     */
    public static final String PARENTID = "parentid";

    /**
     * 分录标识
     */
    public static final String ENTRYKEY = "entrykey";

    /**
     * 字段key
     */
    public static final String FIELDKEY = "fieldkey";

    /**
     * 变更前值
     */
    public static final String BEFOREVALUE = "beforevalue";

    /**
     * 变更后值
     */
    public static final String AFTERVALUE = "aftervalue";

    /**
     * 变更类型
     */
    public static final String CHANGETYPE = "changetype";
}
