/*
 * Entity and field keys of the AI examine scheme form. These are its header fields, the
 * "examineentry" entry, and that entry's item, rule, search-scheme and keyword columns.
 */
package kd.conc.conbs.common.consts;

/**
 * 【AI审查方案】 常量类
 *
 */
public class AiExamineSchemeConst {
    // 实体名称
    public static final String ENTITY_NAME = "mscon_aiexaminescheme";
    // 基本信息
    // 实体
    public static final String ENTITY = "entity";
    // 前置执行条件
    public static final String ENABLE_CONDITION_JSON = "enableconditionjson_tag";
    /**
     * Paired with the "_tag" key above, which holds the same condition as JSON.
     */
    public static final String ENABLE_CONDITION = "enablecondition";
    // 审查内容条目
    // 审查项
    public static final String EXAMINE_ITEM = "examineitem";
    // 审查规则
    public static final String EXAMINE_RULE = "examinerule";

    // 搜索方案
    public static final String SEARCH_RULE = "searchrule";
    // 检索关键词
    public static final String KEY_WORD = "keyword";


    // 条目 实体名字
    public static final String ENTRY_NAME = "examineentry";

}
