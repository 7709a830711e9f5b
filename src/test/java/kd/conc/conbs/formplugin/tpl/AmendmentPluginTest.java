/*
 * Runs the amendment form on a contract built by Amendments, where each performance row carries a
 * change type in perentrychangetype and a source row id. The form locks each row's fields by that
 * type. The tests check the locks after generating and editing, the modify button that turns a C
 * row back into B, and the selection rules of delete and modify.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;
import kd.conc.conbs.opplugin.amendment.Amendments;

class AmendmentPluginTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts from an empty shell.
     */
    private final ShellScript shell = new ShellScript();

    @Test
    void rowsAreMarkedUpdateAddnewOrCancelWithTheirLocks() {
        Amendments.contract(shell);
        Amendments.generate(shell);
        String out = Amendments.lines(shell.run("show"));
        // The bracketed list is the row's locked fields. For this generated row it covers ids,
        // stage and change type, but leaves rate, amount, date and description open.
        assertTrue(out.contains("amdperentrysrcid=100007 (disabled: id,seq,performstagetype,performstage,perentrychangetype,amdperentrysrcid)"), out);
        assertTrue(out.contains("totalamount = 1000 (disabled)") && out.contains("billno = HT001_1\n"), out);
        Amendments.edit(shell);
        out = Amendments.lines(shell.run("show"));
        assertTrue(out.contains("perentrychangetype=C, amdperentrysrcid=100006 (disabled: id,seq,performstagetype,performstage,performrate,"
                + "performamount,performdate,description,perentrychangetype,amdperentrysrcid)"), out);
        assertTrue(out.contains("performamount=450, description=second, perentrychangetype=B"), out);
        assertTrue(out.contains("2: id=100012, seq=3, performrate=25.00, performamount=250, description=third, perentrychangetype=A, amdperentrysrcid=100013"), out);
        // Modifying row 0 turns it from C to B with amount 600, and its rate, amount, date and
        // description are no longer locked.
        out = shell.run("click performentry 0", "click amdmodifyperentry", "show");
        assertTrue(out.contains("performamount=600, description=first, perentrychangetype=B, amdperentrysrcid=100006 (disabled: id,seq,"
                + "performstagetype,performstage,perentrychangetype,amdperentrysrcid)"), out);
    }

    @Test
    void mixedChangeTypesAreNotDeletedAndModifyOrDeleteNeedsARightSelection() {
        Amendments.contract(shell);
        Amendments.generate(shell);
        String out = shell.run("click bar_delperformentry");
        assertTrue(out.contains("[tip] 请选择分录行。"), out);
        shell.run("click bar_newperformentry");
        out = shell.run("click performentry 1,2", "click bar_delperformentry", "show");
        // Rows 1 and 2 carry different change types, so the delete is refused and all three rows
        // stay.
        assertTrue(out.contains("[tip] 请选择变更方式相同的分录行。") && out.contains("performentry: 3 rows"), out);
        out = shell.run("click performentry 2", "click amdmodifyperentry");
        assertTrue(out.contains("[tip] 请选择变更方式为“取消”状态的分录行进行修改操作。"), out);
        // Row 2, the newly added row, is still selected after the refused modify, so this delete
        // removes it and leaves two rows.
        out = shell.run("click bar_delperformentry", "show");
        assertTrue(out.contains("performentry: 2 rows"), out);
    }
}
