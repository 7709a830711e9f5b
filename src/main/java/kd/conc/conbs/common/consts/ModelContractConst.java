/*
 * Holds keys for the model contract: attachment and text fields, the entry of contract types it
 * applies to, and the entries for selected text, table and term bookmarks and term records.
 * ENTITY_NAME has the same text as EntityConst.MSCON_MODEL_CONTRACT.
 */
package kd.conc.conbs.common.consts;

public class ModelContractConst {

    //基本信息
    public static final String ENTITY_NAME = "mscon_modelcontract";
    public static final String MODEL_ATTACHMENT = "modelattachment";

    //适用合同类型
    public static final String APPLY_TYPE_ENTRY = "applytypeentry";
    /**
     * ReviewSettingsConst holds the same "applytypeentry" and "entrycontype" values.
     */
    public static final String IS_DEFAULT_TYPE = "isdefaulttype";
    public static final String ENTRY_CON_TYPE = "entrycontype";

    /**
     * FILTER_CACHE is the only value here with an uppercase letter, "filterCache", so that casing
     * must be kept.
     */
    public static final String FILTER_CACHE = "filterCache";

    //格式标签
    public static final String SELECTED_TEXT_CARD_ENTRY = "selectedtextcardentry";
    /**
     * Each of the text, table and term card entries has its own bookmark-number key below; the
     * table card has two selection keys, table and column.
     */
    public static final String SELECTED_TABLE_CARD_ENTRY = "selectedtablecardentry";
    public static final String SELECTED_TERM_CARD_ENTRY = "selectedtermcardentry";
    public static final String ENTRY_TEXT_BOOKMARK_NUMBER = "textbookmarknumber";
    public static final String ENTRY_TABLE_BOOKMARK_NUMBER = "tablebookmarknumber";
    public static final String ENTRY_TERM_BOOKMARK_NUMBER = "termbookmarknumber";
    public static final String ENTRY_SELECTED_TEXT = "selectedtext";
    /**
     * The value is "selectedtable", without the "name" part in the constant name.
     */
    public static final String ENTRY_SELECTED_TABLE_NAME = "selectedtable";
    public static final String ENTRY_SELECTED_TABLE_COLUMN = "selectedcolumn";
    public static final String ENTRY_SELECTED_TERM = "selectedterm";

    /**
     * TERM_RECORD_ENTRY holds "termrecord", with no "entry" in its value.
     */
    public static final String TERM_RECORD_ENTRY = "termrecord";
    public static final String TERM_CARD_ENTRY = "termcardentry";
    /**
     * ENTRY_MSCON_TERM ("msconterm") and ENTRY_TERM ("term") below are different keys.
     */
    public static final String ENTRY_MSCON_TERM = "msconterm";
    public static final String ENTRY_SHOW_TERM_CONTENT = "showcontent";
    public static final String ENTRY_TERM_NUM = "termnum";

    public static final String ENTRY_TERM = "term";

    public static final String CREATE_ORG = "createorg";

    //合同条款分录
    public static final String RED_TERM_ENTRY = "redtermentity";
    //书签号
    public static final String ENTRY_BOOK_MARK = "bookmark";

    public static final String HEAD_MODEL_CONTRACT_TEXT = "modelcontracttext";

    /**
     * The tag key is HEAD_MODEL_CONTRACT_TEXT's value with "_tag" added.
     */
    public static final String HEAD_MODEL_CONTRACT_TEXT_TAG = "modelcontracttext_tag";

    public static final String IS_INCLUDE_SUB_TYPE = "isincludesubtype";


}
