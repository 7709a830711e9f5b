/*
 * Holds string keys for the contract type entity: its header fields, the review-element tree entry
 * and its item columns, and the dynamic-variable entry. ENTITY_NAME has the same text as
 * EntityConst.MSCON_TYPE, so a change to one does not reach the other.
 */
package kd.conc.conbs.common.consts;

public class ContractTypeConst {

    //基本信息
    public static final String ENTITY_NAME = "mscon_type";
    public static final String CATEGORY = "category";
    public static final String IS_LEAF = "isleaf";
    // 父类字段
    public static final String PARENT = "parent";
    //全名字段
    public static final String FULL_NAME = "fullname";
    //父全路径
    public static final String LONG_NUMBER = "longnumber";

    //支付方向
    public static final String PAY_DIRECT = "paydirect";
    //合同评审
    public static final String CONT_REVIEW = "contreview";
    //签约模式
    public static final String SIGN_MODEL = "signmodel";
    //归档
    public static final String ARCHIVE = "archive";
    //按行合同登记
    public static final String REGISTER_BY_ROW = "registerbyrow";

    // 评审要素设置
    public static final String ENTRY_NAME = "treeentryentity";
    /**
     * PARENT ("parent"), PARENT_ID ("pid") and ITEM_PARENT_ID ("itempid") are three different
     * keys.
     */
    public static final String PARENT_ID = "pid";
    /**
     * MUST_INPUT is "mustinput", while VAR_ISMUSTINPUT below is "ismustinput".
     */
    public static final String MUST_INPUT = "mustinput";

    //隐藏
    public static final String HIDDEN = "hidden";

    //评审要素字段
    public static final String ITEM_PARENT_ID = "itempid";
    /**
     * PerformTypeConst holds the same item keys with a "dynamic" prefix, for example "itemid"
     * there becomes "dynamicitemid".
     */
    public static final String ITEM_ID = "itemid";
    public static final String ITEM_KEY = "itemkey";
    public static final String ITEM_NAME = "itemname";
    public static final String DISPLAY_NAME = "displayname";
    public static final String ITEM_TYPE = "itemtype";
    public static final String COMMENT = "comment";
    /**
     * 模板设置-履约类型
     **/
    public static final String PERFORM_TYPE = "performtype";
    /**
     * 组合关联合同类型
     **/
    public static final String REL_CONT_TYPE = "relconttype";

    /**
     * 动态变量维护界面
     */
    // 是否启用合同文本
    public static final String DYN_IS_ENABLE_FIELD = "isenablefield";
    /**
     * DYNAMIC_ENTRY_ENTITY names the entry for the VAR_ keys that follow it.
     */
    public static final String DYNAMIC_ENTRY_ENTITY = "dynamicentryentity";
    /**
     * VAR_NUMBER, VAR_VISIBLE and VAR_ENABLE keep a "var" prefix in their values, but
     * VAR_BELONGENTRY, VAR_SHOWNAME and VAR_ISMUSTINPUT do not.
     */
    public static final String VAR_NUMBER = "varnumber";
    public static final String VAR_VISIBLE = "varvisible";
    public static final String VAR_ENABLE = "varenable";
    // 所属分录
    public static final String VAR_BELONGENTRY = "belongentry";
    // 显示名称
    public static final String VAR_SHOWNAME = "showname";
    // 是否必填
    public static final String VAR_ISMUSTINPUT = "ismustinput";

}
