/*
 * Holds keys for review settings: the reviewer entry, the entry of contract types the settings
 * apply to, and department scope flags. APPLY_TYPE_ENTRY and ENTRY_CON_TYPE have the same values
 * as in ModelContractConst.
 */
package kd.conc.conbs.common.consts;

public class ReviewSettingsConst {

    public static final String REVIEWER = "reviewer";
    public static final String REVIEWER_ENTRY = "reviewerentry";
    public static final String ENTRY_CON_TYPE = "entrycontype";
    public static final String APPLY_TYPE_ENTRY = "applytypeentry";
    public static final String DEPT = "dept";
    public static final String PROMOTER = "promoter";
    public static final String ENTRY_DEPT = "entrydept";
    // 是否适用于所有评审单
    public static final String SUIT_ALL_TYPE = "suitalltype";
    public static final String IS_APPLY_SUB_DEPT ="isapplysubdept";

}
