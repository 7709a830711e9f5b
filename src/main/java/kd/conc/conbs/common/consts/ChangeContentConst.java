/*
 * Control and field keys for a change-content view. They cover an all-versions toggle, tree
 * search, the change tree, the bill key and name, refresh, expand and collapse actions, version
 * information and a remark label. The values are plain strings that must match the form's keys
 * exactly.
 */
package kd.conc.conbs.common.consts;

public class ChangeContentConst {

    /**
     * 所有版本
     */
    public static final String ISALLVERSION = "isallversion";
    /**
     * 查询
     */
    public static final String TREESEARCH = "treesearch";
    /**
     * 变更树
     */
    public static final String CHANGETREEVIEW = "changetreeview";
    /**
     * 单据主键id
     */
    public static final String BILLPKID = "billpkid";
    /**
     * 单据名称
     */
    public static final String BILLNAME = "billname";
    /**
     * 刷新
     */
    public static final String REFRESH = "refresh";
    /**
     * 展开
     */
    public static final String EXPAND = "expand";
    /**
     * 收缩
     */
    public static final String COLLAPSE = "collapse";
    /**
     * 版本信息
     */
    public static final String VERSIONINFO = "versioninfo";
    /**
     * 附言
     */
    public static final String CHANGELABEL = "changelabel";
}
