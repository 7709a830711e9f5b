/*
 * Drives the field mapping form: contract elements are inserted, then rows pair each element with
 * a field of the chosen entity. The field picker needs an entity, opens with the focused row's
 * data, and writes back the field with fresh type settings. Only elements of the entity's kind
 * that are not yet used are offered. Save checks each element's kind against the entity.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class BizFieldMappingPluginTest {
    private final ShellScript shell = new ShellScript();

    /**
     * Three enabled elements are inserted, two of kind CON_E and one of kind CON_C. The tests
     * select them as 100001 to 100003 in insert order.
     */
    private void elements() {
        shell.run("insert mscon_vardata number=partya name=甲方 vartype=A fieldkind=CON_E status=C enable=true",
                "insert mscon_vardata number=signdate name=签订日期 vartype=A fieldkind=CON_E status=C enable=true",
                "insert mscon_vardata number=compname name=构件名称 vartype=A fieldkind=CON_C status=C enable=true",
                "open mscon_bizmapping", "set number M1", "set name Map");
    }

    @Test
    void thePickedFieldFillsTheFocusedRowAndClearsItsSettings() {
        elements();
        // With no entity the picker does not open.
        assertTrue(shell.run("click bizfieldname").contains("[tip] 请先选择“单据实体”。"));
        // Row 1 gets totalamount and an amount format, which picking another field must discard.
        shell.run("set entity mscon_contract", "set vardata 100001 0", "addrow entryentity", "set vardata 100002 1",
                "set bizfieldnumber totalamount 1", "click entryentity 1", "click settingflex", "set amountformat 0.00", "close");
        // Picking biztime for row 1 passes the entity, row id, seq and field to the picker. The
        // row then gets the field's number and name, and its settings restart from the new field
        // type with only the date format added.
        String out = shell.run("click bizfieldname", "click tree biztime", "click btnok", "click settingflex",
                "set dateformat yyyy-MM-dd", "close", "show");
        assertTrue(out.contains("[form] mscon_selectbizfield opened from mscon_bizmapping"), out);
        assertTrue(out.contains("[params] {entity=mscon_contract, entryId=0, entrySeq=1, field=biztime}"), out);
        assertTrue(out.contains("1: seq=2, vardata=[100002] signdate 签订日期, bizfieldnumber=biztime, bizfieldname=biztime, "
                + "settings_tag={\"fieldType\":\"DateTimeProp\",\"dateformat\":\"yyyy-MM-dd\"}"), out);
        // Row 0, which was not focused, keeps only its element.
        assertTrue(out.contains("0: seq=1, vardata=[100001] partya 甲方" + System.lineSeparator()), out);
    }

    @Test
    void theClickedRowsElementDecidesTheFieldsOffered() {
        elements();
        // The element 100004 has vartype B, unlike the others, and goes to row 2.
        shell.run("insert mscon_vardata number=plan name=履约表 vartype=B fieldkind=CON_E status=C enable=true",
                "set entity mscon_contract", "set vardata 100001 0", "addrow entryentity", "addrow entryentity", "set vardata 100004 2");
        // Row 0's type A element takes a header field, and row 2's type B element takes a field of
        // performentry; both save.
        String out = shell.run("click entryentity 0", "click bizfieldname", "click tree partbname", "click btnok",
                "click entryentity 2", "click bizfieldname", "click tree performentry.performrate", "click btnok", "op save", "show");
        assertTrue(out.contains("save succeeded") && out.contains("vardata=[100001] partya 甲方, bizfieldnumber=partbname")
                && out.contains("vardata=[100004] plan 履约表, bizfieldnumber=performentry.performrate"), out);
    }

    @Test
    void elementsOfTheEntitysKindAndUnusedAreOfferedAndAWrongKindCancelsTheSave() {
        elements();
        shell.run("set entity mscon_contract", "set vardata 100001 0", "set bizfieldnumber partaname 0",
                "addrow entryentity");
        // 100001 is used by row 0 and 100003 is of kind CON_C, so only 100002 is offered for row
        // 1.
        String offered = shell.run("f7 vardata 1");
        assertTrue(offered.contains("1 rows") && offered.contains("[100002] signdate"), offered);
        // The CON_C element on a contract cancels the save with a tip naming row 2, and nothing is
        // stored.
        String wrong = shell.run("set vardata 100003 1", "set bizfieldnumber biztime 1", "op save", "query mscon_bizmapping");
        assertTrue(wrong.contains("[tip] 第2行，必须满足合同要素的字段类型为“合同实体字段”，请修改后重试。"), wrong);
        assertTrue(wrong.contains("mscon_bizmapping: 0 rows"), wrong);
        assertTrue(shell.run("set vardata 100002 1", "op save").contains("save succeeded"));
        // Switching to mscon_componentdemo empties the row and now offers only the CON_C element.
        String reset = shell.run("set entity mscon_componentdemo", "show", "f7 vardata 0");
        assertTrue(reset.contains("entryentity: 1 rows" + System.lineSeparator() + "    0: seq=1" + System.lineSeparator()), reset);
        assertTrue(reset.contains("(mscon_vardata): 1 rows") && reset.contains("[100003] compname"), reset);
        // A CON_E element on the component entity is refused the same way, with the component kind
        // named in the tip.
        shell.run("set vardata 100001 0", "set bizfieldnumber billno 0");
        assertTrue(shell.run("op save").contains("第1行，必须满足合同要素的字段类型为“合同组件字段”"));
    }
}
