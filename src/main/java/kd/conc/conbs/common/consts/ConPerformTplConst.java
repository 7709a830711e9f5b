/*
 * Collects the string keys used for the performance plan: header fields, entry names, entry
 * columns and operation names, grouped by the Chinese section comments. Each member is a public
 * static final String set from a literal, so Java copies the value into every class that
 * references it; after changing a value, recompile those classes or they keep the old text.
 * Several values repeat keys held in other classes of this package, so a change here does not
 * carry over to them.
 */
package kd.conc.conbs.common.consts;

/**
 * @Description 履约计划-表头字段识别
 **/
public class ConPerformTplConst {

    /**
     * ORG, DEPT and USER hold their own names in lower case; DEPT has the same "dept" value that
     * ReviewSettingsConst.DEPT and ReviewTaskConst.DEPT hold.
     */
    public static final String ORG = "org";
    public static final String DEPT = "dept";
    public static final String USER = "user";

    public static final String CON_TYPE = "conttype";
    public static final String IS_PAY_RATE = "ispayrate";
    /**
     * PERFORM_ENTRY names the entry whose column keys, PERFORM_AMOUNT through BIZ_TIME_END, are
     * listed under the plan-entry heading below.
     */
    public static final String PERFORM_ENTRY = "performentry";

    public static final String SETTLE_CURRENCY = "settlecurrency";
    public static final String TOTAL_ALL_AMOUNT = "totalallamount";

    /**
     * 履约计划分录
     **/
    public static final String PERFORM_AMOUNT = "performamount";
    /**
     * JOIN_REVC_FM_AMOUNT keeps the shortened stem "joinrevcfm" in its value, and code must use
     * that exact text.
     */
    public static final String JOIN_REVC_FM_AMOUNT = "joinrevcfmamount";
    public static final String PERFORM_RATE = "performrate";
    public static final String PER_ENTRY_CHANGE_TYPE = "perentrychangetype";
    /**
     * BIZ_TIME holds "biztime", the same text as XBillLogConst.BIZTIME.
     */
    public static final String BIZ_TIME = "biztime";
    /**
     * BIZ_TIME_BEGIN and BIZ_TIME_END are two more keys, separate from the single BIZ_TIME key.
     */
    public static final String BIZ_TIME_BEGIN = "biztimebegin";
    public static final String BIZ_TIME_END = "biztimeend";

    // 分录op
    public static final String PERFORM_STATUS = "performstatus";
    public static final String OP_ENTRY_PERFORM_FINISH = "entryperformfinish";
    /**
     * PERFORM_STATUS ("performstatus") and PERFORM_ENTRY_STATUS ("performentrystatus") are
     * different keys, so using one in place of the other reads or writes a different field.
     */
    public static final String PERFORM_ENTRY_STATUS = "performentrystatus";

    //系统操作
    public static final String OP_PERFORM_FINISH="performfinish";
    /**
     * OP_PERFORM_FINISH and OP_PERFORM_START sit under the system-operation heading and are
     * separate from the entry-level OP_ENTRY_PERFORM_FINISH above.
     */
    public static final String OP_PERFORM_START="performstart";

    /**
     * 履约计划执行
     **/
    public static final String SRC_BILL_ENTITY = "srcbillentity";
    /**
     * SRC_BILL_ID and SRC_BILL_ENTITY hold the same text as XBillLogConst.SRCBILLID and
     * SRCBILLENTITY.
     */
    public static final String SRC_BILL_ID = "srcbillid";
    /**
     * SRC_BILL_NUMBER is "srcbillnumber", while XBillLogConst uses "srcbillno" for its source bill
     * number.
     */
    public static final String SRC_BILL_NUMBER = "srcbillnumber";
    public static final String PERFORM_STEP = "performstep";
    public static final String PERFORM_CONDITION = "performcondition";
    public static final String IS_PRE_PAY = "isprepay";
    public static final String PERFORM_DATE = "performdate";
    /**
     * PAID_PRE_ALL_AMOUNT, PAID_ALL_AMOUNT and PAID_AMOUNT differ only by the "pre" and "all"
     * parts of their values, so each needs its exact text.
     */
    public static final String PAID_PRE_ALL_AMOUNT = "paidpreallamount";
    public static final String PAID_ALL_AMOUNT = "paidallamount";
    public static final String JOIN_PAY_AMOUNT = "joinpayamount";
    public static final String PAID_AMOUNT = "paidamount";
    public static final String SETTLE_TYPE="settletype";

    /**
     * 履约计划执行分录
     **/
    public static final String PERFORM_ENTRY_USER = "performentryuser";

    /**
     * 履约计划类型-收款
     **/
    public static final String CON_NAME = "contractname";

    public static final String PERFORM_ENTRY_SRC_ID = "performentrysrcid";

    /**
     * 履约计划 - change
     **/
    public static final String OBJECT_ENTRY_STATUS = "objectentrystatus";
    /**
     * ISSUE_ENTRY_STATUS and ISSUE_ENTRY_CHANGE_TYPE pair with OBJECT_ENTRY_STATUS above and
     * OBJECT_ENTRY_CHANGE_TYPE below.
     */
    public static final String ISSUE_ENTRY_STATUS = "issueentrystatus";
    public static final String ISSUE_ENTRY_CHANGE_TYPE = "issueentrychangetype";

    /**
     * 履约变更 - entry - objectEntry
     **/
    public static final String OBJECT_ENTRY = "objectentry";
    /**
     * OBJECT_ENTRY and ISSUE_ENTRY are the two entries of the change section; their status,
     * change-type, user and finish-operation keys come in matching object and issue pairs.
     */
    public static final String ISSUE_ENTRY = "issueentry";

    // 定价要素
    public static final String IS_TAX = "istax";
    public static final String QTY = "qty";
    public static final String PRICE = "price";
    public static final String PRICE_AND_TAX = "priceandtax";
    public static final String AMOUNT = "amount";
    public static final String TAX_AMOUNT = "taxamount";
    public static final String TAX_RATE = "taxrate";
    public static final String AMOUNT_AND_TAX = "amountandtax";
    /**
     * OBJECT_ENTRY_CHANGE_TYPE is listed among the pricing keys but pairs with
     * ISSUE_ENTRY_CHANGE_TYPE.
     */
    public static final String OBJECT_ENTRY_CHANGE_TYPE = "objectentrychangetype";

    // 金额汇总
    public static final String TOTAL_AMOUNT = "totalamount";
    /**
     * TOTAL_AMOUNT and TOTAL_TAX_AMOUNT are separate keys from TOTAL_ALL_AMOUNT in the header
     * group.
     */
    public static final String TOTAL_TAX_AMOUNT = "totaltaxamount";
    // 页面控制
    public static final String TAX_RATE_ID = "taxrateid";
    // 单身组合
    public static final String IS_ENTRY_SUM = "isentrysumamt";

    // 编辑日志分录用户
    public static final String OBJECT_ENTRY_USER = "objectentryuser";
    /**
     * ISSUE_ENTRY_USER pairs with OBJECT_ENTRY_USER; PERFORM_ENTRY_USER is a third key of the same
     * kind.
     */
    public static final String ISSUE_ENTRY_USER = "issueentryuser";

    // rel field in issue bill
    public static final String PROJECT = "project";

    //变更状态
    public static final String CHANGE_STATUS = "changestatus";

    /**
     * These are the finish operations for the issue and object entries; OP_RESTART_PERFORM holds
     * "reperform", which does not follow its constant name.
     */
    public static final String OP_ISSUE_ENTRY_FINISH="issueentryfinish";
    public static final String OP_OBJECT_ENTRY_FINISH="objectentryfinish";
    public static final String OP_RESTART_PERFORM = "reperform";
    public static final String OP_UPDATE_STATUS = "updatestatus";

    //合同录入自己所在甲乙丙丁的位置
    public  static final String SELF_POSITION = "selfposition";
    // 主合同金额
    public static final String MAIN_PART_AMOUNT = "mainpartamount";

    // 合同主体
    public static final String PA_TYPE = "patype";
    /**
     * The four type keys pair by letter with PART_A through PART_D below; ReviewTaskConst holds
     * the matching partaname to partdname keys.
     */
    public static final String PB_TYPE = "pbtype";
    public static final String PC_TYPE = "pctype";
    public static final String PD_TYPE = "pdtype";
    // 甲乙丙丁
    public static final String PART_A = "parta";
    public static final String PART_B = "partb";
    public static final String PART_C = "partc";
    public static final String PART_D = "partd";

    /**
     * 结算单回写需要字段
     **/
    public static final String HEAD_PERFORM_FINISHER = "performfinisher";
    /**
     * HEAD_PERFORM_FINISHER and HEAD_PERFORM_FINISH_TIME are header keys, while ENTRY_SETTLE_ORG
     * is an entry key, though all three are listed under the settlement write-back heading.
     */
    public static final String HEAD_PERFORM_FINISH_TIME = "performfinishtime";
    public static final String ENTRY_SETTLE_ORG = "settleorg";

    /**
     * 合同组合 - 核算分录
     **/
    public static final String PERFORM_TYPE = "performtype";
    // 合同组合 关联单据金额
    public static final String RELATED_CONFIRM_AMOUNT = "relatedconfirmamount";
    /**
     * RELATED_CONFIRM_AMOUNT and CONFIRMED_AMOUNT each have an OBJ_ counterpart below, whose value
     * adds the "obj" prefix.
     */
    public static final String CONFIRMED_AMOUNT = "confirmedamount";
    public static final String JOIN_INVOICE_AMOUNT = "joininvoiceamount";
    public static final String RELATED_PAY_AMOUNT = "relatedpayamount";
    // 基本信息分录
    public static final String OBJ_RELATED_CONFIRM_AMOUNT = "objrelatedconfirmamount";
    public static final String OBJ_CONFIRMED_AMOUNT = "objconfirmedamount";

    // 费用项目
    public static final String EXPENSE_ITEM = "expenseitem";
    // issue
    public static final String ISSUE_NAME = "issuename";
    public static final String ISSUE_DESC = "issuedesc";
    public static final String ISSUE_F7 = "issuef7";

    /**
     * PAY_NODE is the field key "paynode", not the entity id "conbs_paynode" held by
     * EntityConst.CONBS_PAY_NODE.
     */
    public static final String PAY_NODE ="paynode";

    //保证金比例（%） margin rate
    public static final String MARGIN_RATE = "marginrate";
    //保证金金额 margin amount
    public static final String MARGIN_AMOUNT = "marginamount";

    //保证金已结算金额
    public static final String MARGIN_PAID_AMOUNT = "marginpaidamount";
}
