/*
 * Checks how the contract form writes bill values into the document bookmarks of the web office
 * control. Each write first asks the control for all bookmarks with a request id, and the test
 * answers through onGetAllBookmarks with the same id. The id picks the scope: replace writes
 * everything, propertyChange_ plus a field key writes only that field's text bookmarks, and
 * tableChange_ plus an entry key writes only the tables. Text bookmarks take values through the
 * business mapping, table bookmarks take columns from mscon_markrecord, and bookmarks with nothing
 * behind them are skipped.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplFormAiPluginTest {
    /**
     * Three text bookmarks, one table bookmark, and V99, for which no element is inserted.
     */
    private static final String ALL = "[\"var_text_V01\",\"var_text_V02\",\"var_text_V03\",\"var_table_T01\",\"var_text_V99\"]";
    private static final String UNPROTECT = "await app.ActiveDocument.Unprotect();";
    private final ShellScript shell = new ShellScript();

    /** Elements V01-V05 mapped to party B, the signed amount, the start date and the stage amount and date (a table). */
    @BeforeEach
    void contractWithMappedBookmarks() {
        // The mapping's vardata and bizfieldnumber lists pair up by position, from V01 with
        // partbname through V05 with performdate. The mark record names V04 and V05 (100007,
        // 100008) as the table's columns.
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice",
                "insert mscon_type number=T1 name=Sales",
                "insert mscon_vardata number=V01 name=PartyB fieldkind=CON_E vartype=A", "insert mscon_vardata number=V02 name=Amount fieldkind=CON_E vartype=A",
                "insert mscon_vardata number=V03 name=SignDate fieldkind=CON_E vartype=A", "insert mscon_vardata number=V04 name=StageAmount fieldkind=CON_E vartype=B",
                "insert mscon_vardata number=V05 name=StageDate fieldkind=CON_E vartype=B",
                "insert mscon_markrecord number=R1 markbook=var_table_T01 marktype=table markdetail=100007,100008",
                "insert mscon_bizmapping number=BM1 name=Map entity=mscon_contract entryentity.vardata=100004;100005;100006;100007;100008"
                        + " entryentity.bizfieldnumber=partbname;signallamount;biztimebegin;performamount;performdate",
                "open mscon_modelcontract", "set number M1", "set name Sales", "set restricteditstatus A",
                "upload modelattachment src/test/resources/docs/contract.docx", "op save", "close",
                "open mscon_contract", "set org 100001", "set conttype 100003", "set billname Lease",
                "set contstatus 1739036353116520448", "set partbname \"Acme Ltd\"", "set signallamount 1234567.891",
                "set biztimebegin 2027-03-01", "addrow performentry", "set performamount 1000 0", "set performdate 2027-04-01 0",
                "addrow performentry", "set performamount 2500.5 1", "set performdate 2027-06-30 1", "op save",
                "set modelcontract 100018");
    }

    private void protectMode(boolean on) {
        // Saves enable_protect_mode on mscon_paramconfig and closes that form again, leaving the
        // contract form current.
        shell.run("open mscon_paramconfig", "set enable_protect_mode " + on, "click save", "close");
    }

    @Test
    void replaceWritesTextAndTableBookmarksFromTheBillWithProtectionLifted() {
        protectMode(true);
        String asked = shell.run("op replace");
        assertTrue(asked.contains("[weboffice] webofficeap getAllBookmarks replace"), asked);
        String out = shell.run("weboffice webofficeap onGetAllBookmarks {\"id\":\"replace\",\"bookmarks\":" + ALL + "}");
        // With protect mode on, the unprotect call must come before the marks are written.
        assertTrue(out.indexOf(UNPROTECT) >= 0 && out.indexOf(UNPROTECT) < out.indexOf("modifyMarks"), out);
        // The amount keeps its three decimals and gains thousands separators. With no format set
        // in the mapping, the date is written as yyyy-MM-dd.
        assertTrue(out.contains("modifyMarks [var_text_V01=Acme Ltd, var_text_V02=1,234,567.891, var_text_V03=2027-03-01]"), out);
        // The table starts with a numbering column followed by the two element names. Each stage
        // entry then adds a row with its number, grouped amount and date.
        assertTrue(out.contains("addTable var_table_T01 [[序号, StageAmount, StageDate], [1, 1,000, 2027-04-01], [2, 2,500.5, 2027-06-30]]"), out);
        assertTrue(out.contains("call back SET_VAR_TEXT_CONTENT_CONTROL_READ after 500 ms"), out);
    }

    @Test
    void aChangedFieldOrRowRewritesOnlyItsBookmarksAndRefreshUsesTheLastList() {
        // Answering afterBindData first gives the form a bookmark list, which the refresh at the
        // end reuses.
        shell.run("weboffice webofficeap onGetAllBookmarks {\"id\":\"afterBindData\",\"bookmarks\":" + ALL + "}");
        String field = shell.run("set partbname \"Beta Corp\"",
                "weboffice webofficeap onGetAllBookmarks {\"id\":\"propertyChange_partbname\",\"bookmarks\":" + ALL + "}");
        // The field change asks with id propertyChange_partbname and rewrites only V01, the
        // bookmark mapped to that field.
        assertTrue(field.contains("getAllBookmarks propertyChange_partbname") && field.contains("modifyMarks [var_text_V01=Beta Corp]")
                && !field.contains("addTable"), field);
        String row = shell.run("set performamount 3000 1",
                "weboffice webofficeap onGetAllBookmarks {\"id\":\"tableChange_performentry\",\"bookmarks\":" + ALL + "}");
        // The stage-entry change rewrites only the table, now with 3,000 in row 2.
        assertTrue(row.contains("getAllBookmarks tableChange_performentry")
                && row.contains("addTable var_table_T01 [[序号, StageAmount, StageDate], [1, 1,000, 2027-04-01], [2, 3,000, 2027-06-30]]")
                && !row.contains("modifyMarks"), row);
        String refresh = shell.run("click updatetablebtn");
        // The refresh rewrites tables without asking for bookmarks again and issues no unprotect
        // call.
        assertTrue(refresh.contains("addTable var_table_T01") && !refresh.contains("getAllBookmarks"), refresh);
        assertFalse(refresh.contains(UNPROTECT), refresh);
    }

    @Test
    void bookmarkRulesFormatsAndBookmarksWithNothingBehindThem() {
        // Row 2 of the mapping is V03's pairing with biztimebegin, so the dd/MM/yyyy format
        // applies to the start date only.
        shell.run("close", "close", "open mscon_bizmapping 100012", "set settings_tag \"{'dateformat':'dd/MM/yyyy'}\" 2", "op save", "close",
                "open mscon_contract 100020", "set signallamount 0");
        String formatted = shell.run("op replace",
                "weboffice webofficeap onGetAllBookmarks {\"id\":\"replace\",\"bookmarks\":[\"var_text_V02\",\"var_text_V03\"]}");
        // A zero amount is written as 0, and 2027-03-01 becomes 01/03/2027 in the set format.
        assertTrue(formatted.contains("modifyMarks [var_text_V02=0, var_text_V03=01/03/2027]"), formatted);
        String cleared = shell.run("set partbname null", "op replace",
                "weboffice webofficeap onGetAllBookmarks {\"id\":\"replace\",\"bookmarks\":[\"var_text_V01\"]}");
        // An emptied field still writes its bookmark, with a single space as content.
        assertTrue(cleared.contains("modifyMarks [var_text_V01= ]"), cleared);
        String none = shell.run("op replace",
                "weboffice webofficeap onGetAllBookmarks {\"id\":\"replace\",\"bookmarks\":[\"var_text_V99\",\"title\",\"var_table_T99\"]}");
        // A bookmark with no element, one without the var_ prefix, and a table with no mark record
        // write nothing. Without a write, no read-only callback is scheduled.
        assertFalse(none.contains("modifyMarks") || none.contains("addTable") || none.contains("SET_VAR_TEXT_CONTENT_CONTROL_READ"), none);
    }

    @Test
    void clearingTheStageEntryEmptiesItsTableBookmark() {
        // delrow with no row index asks for bookmarks with id tableChange_performentry.
        String asked = shell.run("delrow performentry");
        assertTrue(asked.contains("[weboffice] webofficeap getAllBookmarks tableChange_performentry"), asked);
        String out = shell.run("weboffice webofficeap onGetAllBookmarks {\"id\":\"tableChange_performentry\",\"bookmarks\":" + ALL + "}");
        // The table is rewritten with only its header row, which shows the entry is empty after
        // the delete.
        assertTrue(out.contains("addTable var_table_T01 [[序号, StageAmount, StageDate]]") && !out.contains("modifyMarks"), out);
    }
}
