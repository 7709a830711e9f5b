/*
 * Holds keys for the review task: header fields, entries for reviewers, opinions and attachments,
 * contract and party names, the review source, and one operation.
 */
package kd.conc.conbs.common.consts;

public class ReviewTaskConst {
    //基本信息
    public static final String BILL_NO = "billno";
    public static final String ORG = "org";
    public static final String ENTITY_NAME = "mscon_reviewtask";
    public static final String REVIEW_STATUS = "reviewstatus";
    public static final String REVIEWER = "reviewer";
    public static final String HOLDER = "holder";
    public static final String PARTICIPANTS = "participants";
    /**
     * REVIEWER_ENTRY has the same "reviewerentry" value as ReviewSettingsConst.REVIEWER_ENTRY.
     */
    public static final String REVIEWER_ENTRY = "reviewerentry";
    public static final String OPINION_ENTRY = "opinionentry";
    public static final String ATT_ENTRY = "attentry";
    public static final String INITIATOR = "initiator";

    //审核意见
    public static final String OPINION = "opinion";

    /**
     * ENTRY_REVIEW_STATUS and ENTRY_EXPECT_REVIEW_DATE are entry-level keys, distinct from header
     * REVIEW_STATUS and EXPECT_REVIEW_DATE.
     */
    public static final String ENTRY_REVIEW_STATUS = "entryreviewstatus";
    public static final String EXPECT_REVIEW_DATE = "expectreviewdate";
    public static final String ENTRY_EXPECT_REVIEW_DATE = "entryexpectreviewdate";
    public static final String ENTRY_REVIEW_TIME = "entryreviewtime";

    // 附件评审
    public static final String ATTACHMENT = "attachment";
    public static final String ATTACHMENT_NAME = "attachmentname";
    public static final String ATTACHMENT_TYPE = "attachmenttype";
    public static final String UPLOADER = "uploader";
    public static final String UPLOAD_TIME = "uploadtime";
    public static final String ATT_COMMENT = "attcomment";

    public static final String IS_MAIN_CON = "ismaincon";
    public static final String CON_NUMBER = "connumber";
    /**
     * CON_NAME here is "conname", while ConPerformTplConst.CON_NAME is "contractname".
     */
    public static final String CON_NAME = "conname";

    public static final String REVIEW_SOURCE_ID = "reviewsourceid";
    public static final String REVIEW_SOURCE_ENTITY = "reviewsourceentity";

    public static final String REVIEW_VERSION ="reviewversion";

    public static final String DEPT = "dept";
    public static final String HOLDER_DEPT = "holderdept";

    // 合同主体名称
    public static final String PART_A_NAME = "partaname";
    /**
     * The four party-name keys follow ConPerformTplConst's parta to partd keys with a "name"
     * suffix.
     */
    public static final String PART_B_NAME = "partbname";
    public static final String PART_C_NAME = "partcname";
    public static final String PART_D_NAME = "partdname";

    /**
     * REVIEW_OPINION ("reviewopinion") is separate from OPINION ("opinion").
     */
    public static final String REVIEW_OPINION = "reviewopinion";

    // 审核掌控
    public static final String REVIEW_CAPTION = "reviewcaption";
    /**
     * REVIEWER_F7 is a separate key from REVIEWER.
     */
    public static final String REVIEWER_F7 = "reviewerf7";

    // review source
    public static final String MODIFY_LEVEL = "modiflevel";
    public static final String SIMILARITY = "similarity";

    /**
     * OP_CREATE_REPORT is the only operation key in this class.
     */
    public static final String OP_CREATE_REPORT = "createreport";
}
