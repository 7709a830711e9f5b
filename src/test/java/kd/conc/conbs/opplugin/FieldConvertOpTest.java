/*
 * Checks the fieldconvert operation on a perform-plan bill. Without an audited
 * mscon_fieldconvertrule for that entity and operation key, the operation fails and nothing is
 * stored. With such a rule, it sets a header enum, a header base-data reference and an
 * entry-column enum on every row, then saves the bill.
 */
package kd.conc.conbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class FieldConvertOpTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theOperationConvertsAndStoresTheFieldsTheRuleNamesOrIsCancelledWithoutARule() {
        // The user is inserted first and gets 100001, the value the rule later writes into
        // performfinisher. The bill then gets 100002, and its two rows get 100003 and 100004.
        shell.run("insert bos_user number=u01 name=张三", "open mscon_performplanout", "set billno FK-001", "addrow performentry",
                "addrow performentry", "op save", "op submit");
        String none = shell.run("op fieldconvert", "close", "query mscon_performplanout");
        // performstatus missing from the query output shows that the failed run stored nothing.
        assertTrue(none.contains("[operation] fieldconvert failed: 字段转换配置不存在。") && !none.contains("performstatus"), none);
        // convertkey must equal the operation key fieldconvert. A cascade field written as
        // entry.column reaches that column on every row, and the trailing number on each set is
        // the row index in cascadefieldentry.
        shell.run("open mscon_fieldconvertrule", "set number R1", "set name Rule", "set convertentity mscon_performplanout",
                "set convertkey fieldconvert", "set convertfield performstatus", "set fieldtype enum", "set targetvalue B",
                "addrow cascadefieldentry", "set cascadefield performfinisher 0", "set entryfieldtype DynamicObject 0",
                "set entrytargetvalue 100001 0", "addrow cascadefieldentry", "set cascadefield performentry.performentrystatus 1",
                "set entryfieldtype enum 1", "set entrytargetvalue B 1", "op save", "op submit", "op audit", "close");
        // Reopening bill 100002 and running the operation again uses the rule audited just above.
        String out = shell.run("open mscon_performplanout 100002", "op fieldconvert", "close", "query mscon_performplanout");
        assertTrue(out.contains("[operation] fieldconvert succeeded"), out);
        assertTrue(out.contains("billstatus=B, performstatus=B, performfinisher=[100001] u01 张三, performentry=2 rows"), out);
        String rows = shell.run("open mscon_performplanout 100002", "show performentry", "show");
        assertTrue(rows.contains("0: id=100003, seq=1, performentrystatus=B") && rows.contains("1: id=100004, seq=2, performentrystatus=B"), rows);
    }
}
