/*
 * Keys of the AI extract scheme form. Its header keys match the examine scheme's, and its
 * "extractentry" entry has a contract variable column.
 */
package kd.conc.conbs.common.consts;

public class AiExtractSchemeConst {
    // 抽取方案
    public static final String ENTITY_NAME = "mscon_aiextractscheme";
    // 基本信息
    public static final String ENTITY = "entity";
    public static final String ENABLE_CONDITION_JSON = "enableconditionjson_tag";
    public static final String ENABLE_CONDITION = "enablecondition";
    // 分录
    public static final String ENTRY_NAME = "extractentry";
    public static final String CONTRACT_VAR_DATA = "contractvardata";
}
