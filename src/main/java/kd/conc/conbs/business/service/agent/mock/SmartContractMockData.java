/*
 * Supplies canned JSON bodies that imitate five endpoints of the contract review platform, so the
 * mock service can answer without a network call. Each static method concatenates one fixed string
 * and returns it. No state is shared, and the methods can be called in any order. Every body uses
 * the same envelope of code, msg and data. Identifiers are kept aligned across the bodies so that
 * a chained flow looks coherent: record 101 from the start body is the record listed and resolved
 * later, file 1024 from the upload body reappears as fileId, and schema 1 with rules 101 to 103
 * recurs in the result.
 */
package kd.conc.conbs.business.service.agent.mock;

/**
 * 智能合约审查平台 Mock 响应内容。
 *
 * <p>
 * 所有方法直接返回固定的 JSON 字符串，无任何网络调用。
 * </p>
 */
public final class SmartContractMockData {

    /**
     * The private, empty constructor and the final class mean the data is reached only through the
     * static methods, and no instance is ever created.
     */
    private SmartContractMockData() {
    }

    /**
     * 审查方案查询接口（/schema/page）响应。
     */
    public static String schemaPageResponse() {
        // Returns a one-page list of two schemas. The counts are written by hand and must be kept
        // in step with the arrays: total is 2 for two list items, and ruleCount is 3 and 2 for the
        // rule arrays of schema 1 and schema 2. Adding a rule without raising ruleCount makes the
        // counts disagree. The spaces inside the string fall between JSON tokens, so the parser
        // ignores them and they only indent the text. Rule ids 101, 102 and 103 of schema 1 are
        // the ruleId values that the review result body later refers to.
        return "{" +
                "\"code\":0," +
                "\"msg\":\"\"," +
                "\"data\":{" +
                "  \"total\":2," +
                "  \"list\":[" +
                "    {" +
                "      \"id\":1," +
                "      \"name\":\"采购合同标准审查方案\"," +
                "      \"contractType\":\"采购合同\"," +
                "      \"description\":\"适用于标准采购合同的全面审查，涵盖业务风险与法律风险\"," +
                "      \"reviewStance\":\"PARTY_A\"," +
                "      \"ruleCount\":3," +
                "      \"rules\":[" +
                "        {" +
                "          \"ruleId\":101," +
                "          \"ruleName\":\"违约责任条款审查\"," +
                "          \"ruleNumber\":\"R001\"," +
                "          \"riskLevel\":1," +
                "          \"riskAttributionName\":\"业务风险\"," +
                "          \"inspectTypeName\":\"大模型\"" +
                "        }," +
                "        {" +
                "          \"ruleId\":102," +
                "          \"ruleName\":\"付款条款审查\"," +
                "          \"ruleNumber\":\"R002\"," +
                "          \"riskLevel\":2," +
                "          \"riskAttributionName\":\"财务风险\"," +
                "          \"inspectTypeName\":\"大模型\"" +
                "        }," +
                "        {" +
                "          \"ruleId\":103," +
                "          \"ruleName\":\"交货期条款审查\"," +
                "          \"ruleNumber\":\"R003\"," +
                "          \"riskLevel\":3," +
                "          \"riskAttributionName\":\"业务风险\"," +
                "          \"inspectTypeName\":\"规则引擎\"" +
                "        }" +
                "      ]," +
                "      \"createTime\":\"2026-01-01T08:00:00\"" +
                "    }," +
                "    {" +
                "      \"id\":2," +
                "      \"name\":\"销售合同标准审查方案\"," +
                "      \"contractType\":\"销售合同\"," +
                "      \"description\":\"适用于标准销售合同的专项审查，重点关注价格与交付条款\"," +
                "      \"reviewStance\":\"PARTY_B\"," +
                "      \"ruleCount\":2," +
                "      \"rules\":[" +
                "        {" +
                "          \"ruleId\":201," +
                "          \"ruleName\":\"价格条款审查\"," +
                "          \"ruleNumber\":\"R201\"," +
                "          \"riskLevel\":1," +
                "          \"riskAttributionName\":\"财务风险\"," +
                "          \"inspectTypeName\":\"大模型\"" +
                "        }," +
                "        {" +
                "          \"ruleId\":202," +
                "          \"ruleName\":\"知识产权条款审查\"," +
                "          \"ruleNumber\":\"R202\"," +
                "          \"riskLevel\":2," +
                "          \"riskAttributionName\":\"法律风险\"," +
                "          \"inspectTypeName\":\"大模型\"" +
                "        }" +
                "      ]," +
                "      \"createTime\":\"2026-02-15T09:30:00\"" +
                "    }" +
                "  ]" +
                "}" +
                "}";
    }

    /**
     * 审查发起接口（/review-record/start）响应。
     */
    public static String reviewStartResponse() {
        // Only the new record id is returned. The value 101 is the id that the record page body
        // lists and the reviewRecordId that the result body reports. A caller that starts a review
        // and then queries by this id therefore gets matching data.
        return "{" +
                "\"code\":0," +
                "\"msg\":\"\"," +
                "\"data\":{" +
                "  \"reviewRecordId\":101" +
                "}" +
                "}";
    }

    /**
     * 文件上传接口（/upload）响应。
     */
    public static String fileUploadResponse() {
        // Describes the stored file. The id 1024 reappears as fileId, and the version 1716100000
        // reappears as fileVersion, in both the record page body and the result body. The name
        // matches their fileName, so lookups keyed on any of these values line up. Changing one of
        // these values here means changing the matching fields in those bodies too. The type value
        // is the standard media type for a Word .docx document, which matches the file name's
        // extension.
        return "{" +
                "\"code\":0," +
                "\"msg\":\"\"," +
                "\"data\":{" +
                "  \"id\":1024," +
                "  \"url\":\"http://mock-sc-host/files/contract_mock.docx\"," +
                "  \"name\":\"采购合同（mock）.docx\"," +
                "  \"type\":\"application/vnd.openxmlformats-officedocument.wordprocessingml.document\"," +
                "  \"size\":102400," +
                "  \"version\":1716100000," +
                "  \"versionTag\":\"v1\"" +
                "}" +
                "}";
    }

    /**
     * 审查记录分页查询（/review-record/page）响应。
     */
    public static String reviewRecordPageResponse() {
        // Returns one record, with total 1, for the review started by the start body: id 101,
        // fileId 1024 and schemaId 1 point back at the start, upload and schema bodies. Unlike the
        // result body, which uses a string with a unit, this body gives the duration as the
        // integer reviewDurationSeconds (26). errorMessage is a JSON null literal, so after
        // parsing the key is present with a null value rather than holding the text null.
        // executeStatus is COMPLETED while reviewResult is FAILED, and failedCount is nonzero.
        return "{\"code\":0,\"msg\":\"\",\"data\":{"
                + "  \"total\":1,"
                + "  \"list\":["
                + "    {"
                + "      \"id\":101,"
                + "      \"fileId\":1024,"
                + "      \"fileName\":\"采购合同（mock）.docx\","
                + "      \"fileVersion\":1716100000,"
                + "      \"schemaId\":1,"
                + "      \"schemaName\":\"采购合同标准审查方案\","
                + "      \"contractType\":\"采购合同\","
                + "      \"reviewStance\":\"NEUTRAL\","
                + "      \"reviewStanceName\":\"中立立场\","
                + "      \"executeStatus\":\"COMPLETED\","
                + "      \"reviewResult\":\"FAILED\","
                + "      \"passedCount\":5,"
                + "      \"failedCount\":2,"
                + "      \"reviewDurationSeconds\":26,"
                + "      \"errorMessage\":null,"
                + "      \"createTime\":\"2026-05-22T10:05:00\""
                + "    }"
                + "  ]"
                + "}}";
    }

    /**
     * 审查结果查询（/review-record/result）响应：
     * 总体统计（平铺在 data 顶层）+ 风险归属分布 + 分组 groups + 每条 entries 下嵌。
     */
    public static String reviewResultResponse() {
        // Returns the full result for record 101, and its summary numbers add up from the nested
        // entries. Three entries sit in two groups (2 plus 1), which gives totalEntryCount 3.
        // Entry 2 passes and entries 1 and 3 fail, which gives passedCount 1 and failedCount 2.
        // The failed entries have riskLevel 1 and 2, matching highRiskCount 1 and mediumRiskCount
        // 1. Attribution 1 covers entries 1 and 2, so its totalCount is 2. In each entry,
        // detailCount equals the length of details, and linkedClauseIndexes [1] points at the
        // clause with index 1.
        return "{"
                + "\"code\":0,"
                + "\"msg\":\"\","
                + "\"data\":{"
                + "  \"reviewRecordId\":101,"
                + "  \"fileId\":1024,"
                + "  \"fileName\":\"采购合同（mock）.docx\","
                + "  \"fileUrl\":\"http://mock-sc-host/files/contract_mock.docx\","
                + "  \"fileVersion\":1716100000,"
                + "  \"schemaId\":1,"
                + "  \"schemaName\":\"采购合同标准审查方案\","
                + "  \"contractType\":\"采购合同\","
                + "  \"executeStatus\":\"COMPLETED\","
                + "  \"reviewResult\":\"FAILED\","
                + "  \"reviewDuration\":\"26s\","
                + "  \"errorMessage\":null,"
                + "  \"progressPercent\":100,"
                + "  \"currentStage\":\"汇总整理\","
                + "  \"totalEntryCount\":3,"
                + "  \"completedEntryCount\":3,"
                + "  \"passedCount\":1,"
                + "  \"failedCount\":2,"
                + "  \"highRiskCount\":1,"
                + "  \"mediumRiskCount\":1,"
                + "  \"lowRiskCount\":0,"
                + "  \"riskAttributionStats\":["
                + "    {"
                + "      \"riskAttributionId\":1,"
                + "      \"riskAttributionName\":\"业务风险\","
                + "      \"totalCount\":2,"
                + "      \"passedCount\":1,"
                + "      \"failedCount\":1"
                + "    },"
                + "    {"
                + "      \"riskAttributionId\":2,"
                + "      \"riskAttributionName\":\"财务风险\","
                + "      \"totalCount\":1,"
                + "      \"passedCount\":0,"
                + "      \"failedCount\":1"
                + "    }"
                + "  ],"
                + "  \"groups\":["
                + "    {"
                + "      \"groupId\":1,"
                + "      \"groupName\":\"合同主体条款\","
                + "      \"passedCount\":1,"
                + "      \"failedCount\":1,"
                + "      \"highRiskCount\":1,"
                + "      \"mediumRiskCount\":0,"
                + "      \"lowRiskCount\":0,"
                + "      \"entries\":["
                + "        {"
                + "          \"entryId\":1,"
                + "          \"ruleId\":101,"
                + "          \"ruleName\":\"违约责任条款审查\","
                + "          \"ruleNumber\":\"R001\","
                + "          \"riskAttributionId\":1,"
                + "          \"riskAttributionName\":\"业务风险\","
                + "          \"riskLevel\":1,"
                + "          \"isPreset\":0,"
                + "          \"inspectType\":1,"
                + "          \"inspectTypeName\":\"大模型\","
                + "          \"reviewResult\":\"FAILED\","
                + "          \"reviewComment\":\"违约责任条款表述不明确，违约金上限设置过低，存在法律风险\","
                + "          \"confidence\":0.92,"
                + "          \"detailCount\":1,"
                + "          \"clauses\":["
                + "            {"
                + "              \"index\":1,"
                + "              \"content\":\"第十二条 任何一方违反本合同约定的，违约方应向守约方支付合同总价款3%的违约金。\""
                + "            }"
                + "          ],"
                + "          \"details\":["
                + "            {"
                + "              \"detailId\":1001,"
                + "              \"seq\":1,"
                + "              \"sourceClause\":[\"第十二条 任何一方违反本合同约定的，违约方应向守约方支付合同总价款3%的违约金。\"],"
                + "              \"sourcePosition\":\"第十二条\","
                + "              \"riskDesc\":\"违约金上限仅为合同总价款的3%，违约成本过低，难以对违约行为形成有效约束，且未区分轻微违约与根本违约的不同情形\","
                + "              \"suggestion\":\"建议将违约金比例调整至10%-20%，并补充约定根本违约时的解除合同权利及损失赔偿条款\","
                + "              \"revisedText\":\"第十二条 任何一方违反本合同约定的，违约方应向守约方支付合同总价款10%的违约金；情节严重构成根本违约的，守约方有权解除合同并要求违约方赔偿全部实际损失（含预期利益损失）。\","
                + "              \"confidence\":0.92,"
                + "              \"reviewResult\":\"FAILED\","
                + "              \"feedbackType\":null,"
                + "              \"feedbackTime\":null,"
                + "              \"feedbackReason\":null,"
                + "              \"correctedReviewResult\":null,"
                + "              \"correctedRiskDesc\":null,"
                + "              \"correctedSuggestion\":null,"
                + "              \"correctedRevisedText\":null,"
                + "              \"otherProblem\":null,"
                + "              \"evidenceIds\":[],"
                + "              \"linkedClauseIndexes\":[1]"
                + "            }"
                + "          ]"
                + "        },"
                + "        {"
                + "          \"entryId\":2,"
                + "          \"ruleId\":103,"
                + "          \"ruleName\":\"交货期条款审查\","
                + "          \"ruleNumber\":\"R003\","
                + "          \"riskAttributionId\":1,"
                + "          \"riskAttributionName\":\"业务风险\","
                + "          \"riskLevel\":3,"
                + "          \"isPreset\":0,"
                + "          \"inspectType\":2,"
                + "          \"inspectTypeName\":\"规则引擎\","
                + "          \"reviewResult\":\"PASSED\","
                + "          \"reviewComment\":\"交货期条款约定明确，符合审查标准\","
                + "          \"confidence\":0.98,"
                + "          \"detailCount\":0,"
                + "          \"clauses\":[],"
                + "          \"details\":[]"
                + "        }"
                + "      ]"
                + "    },"
                + "    {"
                + "      \"groupId\":2,"
                + "      \"groupName\":\"财务结算条款\","
                + "      \"passedCount\":0,"
                + "      \"failedCount\":1,"
                + "      \"highRiskCount\":0,"
                + "      \"mediumRiskCount\":1,"
                + "      \"lowRiskCount\":0,"
                + "      \"entries\":["
                + "        {"
                + "          \"entryId\":3,"
                + "          \"ruleId\":102,"
                + "          \"ruleName\":\"付款条款审查\","
                + "          \"ruleNumber\":\"R002\","
                + "          \"riskAttributionId\":2,"
                + "          \"riskAttributionName\":\"财务风险\","
                + "          \"riskLevel\":2,"
                + "          \"isPreset\":0,"
                + "          \"inspectType\":1,"
                + "          \"inspectTypeName\":\"大模型\","
                + "          \"reviewResult\":\"FAILED\","
                + "          \"reviewComment\":\"付款条款缺少逾期付款利息约定，存在财务风险\","
                + "          \"confidence\":0.88,"
                + "          \"detailCount\":1,"
                + "          \"clauses\":["
                + "            {"
                + "              \"index\":1,"
                + "              \"content\":\"第八条 买方应在收到发票后30日内完成付款。\""
                + "            }"
                + "          ],"
                + "          \"details\":["
                + "            {"
                + "              \"detailId\":1002,"
                + "              \"seq\":1,"
                + "              \"sourceClause\":[\"第八条 买方应在收到发票后30日内完成付款。\"],"
                + "              \"sourcePosition\":\"第八条\","
                + "              \"riskDesc\":\"付款条款未约定逾期付款的违约责任（如日万分之五利息），卖方维权依据不足\","
                + "              \"suggestion\":\"建议补充逾期付款违约责任条款，明确日利率或年利率标准\","
                + "              \"revisedText\":\"第八条 买方应在收到发票后30日内完成付款；逾期付款的，每逾期一日按未付款项金额的万分之五向卖方支付违约金。\","
                + "              \"confidence\":0.88,"
                + "              \"reviewResult\":\"FAILED\","
                + "              \"feedbackType\":null,"
                + "              \"feedbackTime\":null,"
                + "              \"feedbackReason\":null,"
                + "              \"correctedReviewResult\":null,"
                + "              \"correctedRiskDesc\":null,"
                + "              \"correctedSuggestion\":null,"
                + "              \"correctedRevisedText\":null,"
                + "              \"otherProblem\":null,"
                + "              \"evidenceIds\":[],"
                + "              \"linkedClauseIndexes\":[1]"
                + "            }"
                + "          ]"
                + "        }"
                + "      ]"
                + "    }"
                + "  ]"
                + "}"
                + "}";
    }
}
