/*
 * Checks the save check of a business mapping. A text-type contract element must map to a header
 * field and a table-type element to an entry field. Each wrong row is reported by its row number,
 * and nothing is saved until both rows are right.
 */
package kd.conc.conbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class BizMappingSaveOpTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void elementsMappedToTheWrongKindOfFieldAreRefusedRowByRow() {
        // Element 100001 has vartype A and is reported as text; 100002 has vartype B and is
        // reported as a table.
        shell.run("insert mscon_vardata number=partya name=甲方 vartype=A fieldkind=CON_E",
                "insert mscon_vardata number=paytable name=付款计划 vartype=B fieldkind=CON_E",
                "open mscon_bizmapping", "set number M1", "set name Map", "set entity mscon_contract",
                "addrow entryentity", "set vardata 100001 0", "addrow entryentity", "set vardata 100002 1");
        // A dotted name such as performentry.performamount is an entry field and a plain one such
        // as billno is a header field. Here each row gets the wrong kind.
        String wrong = shell.run("set bizfieldnumber performentry.performamount 0",
                "set bizfieldnumber billno 1", "op save");
        assertTrue(wrong.contains("第1行，合同要素“甲方”类型为文本，业务字段请选择单头字段。")
                && wrong.contains("第2行，合同要素“付款计划”类型为“表格”，业务字段请选择分录字段。"), wrong);
        // The refused save leaves no mapping stored.
        assertTrue(shell.run("query mscon_bizmapping").contains(": 0 rows"));
        String right = shell.run("set bizfieldnumber billno 0",
                "set bizfieldnumber performentry.performamount 1", "op save");
        assertTrue(right.contains("save succeeded"), right);
        assertTrue(shell.run("query mscon_bizmapping").contains("number=M1, name=Map"));
    }
}
