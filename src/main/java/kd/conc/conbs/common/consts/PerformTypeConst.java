/*
 * Holds keys for the performance type entity: header flags, the component entry and its columns,
 * the fixed and dynamic element trees, and three component operations.
 */
package kd.conc.conbs.common.consts;

public class PerformTypeConst {

    // entity_name
    public static final String ENTITY_NAME= "mscon_performtype";


    /** head */
    // 履约类型实体
    public static final String PERFORM_ENTITY = "performentity";
    // 允许组合
    public static final String ENTRY_ENABLE = "entryenable";
    // 支持合同确认
    public static final String ENABLE_CONFIRM = "enableconfirm";

    // 履约属性
    public static final String PERFORM_ATTRIBUTE = "performattribute";
    /**
     * COMPONENT_ENTRY names the entry whose column keys are listed under the component heading
     * below.
     */
    public static final String COMPONENT_ENTRY = "componententry";

    /** 组件 */
    public static final String COMPONENT_DEFINE = "componentdefine";
    public static final String COMPONENT_NAME = "componentname";
    public static final String COMPONENT_KEY = "componentkey";
    public static final String IS_FIXED_COMPONENT = "isfixedcomponent";
    public static final String BELONG_PANEL = "belongpanle";

    /** 固定要素、个性化要素 */
    public static final String FIXED_TREE_ENTRY = "fixedtreeentry";
    public static final String DYNAMIC_TREE_ENTRY = "dynamictreeentry";

    /**
     * The dynamic item keys repeat ContractTypeConst's item keys with a "dynamic" prefix; for
     * example its "itempid" appears here as "dynamicitempid".
     */
    public static final String DYNAMIC_ITEM_ID = "dynamicitemid";
    public static final String DYNAMIC_ITEM_KEY = "dynamicitemkey";
    public static final String DYNAMIC_ITEM_NAME = "dynamicitemname";
    public static final String DYNAMIC_ITEM_TYPE = "dynamicitemtype";
    public static final String DYNAMIC_ITEM_PID = "dynamicitempid";

    public static final String DYNAMIC_DISPLAY_NAME = "dynamicdisplayname";
    public static final String DYNAMIC_MUST_INPUT = "dynamicmustinput";
    public static final String DYNAMIC_HIDDEN = "dynamichidden";
    public static final String DYNAMIC_COMMENT = "dynamiccomment";

    // operation
    public static final String OP_COMPONENT_MOVE_UP = "componentmoveup";
    /**
     * The three component operations are move up, move down and update.
     */
    public static final String OP_COMPONENT_MOVE_DOWN = "componentmovedown";
    public static final String OP_COMPONENT_UPDATE = "componentupdate";
}
