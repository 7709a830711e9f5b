/*
 * Drives the contract list through the shell to check when its change-resume button opens the
 * change resume form. The form opens, with the bill's id and number as parameters, for a resume
 * counting one change, and does not open for a resume counting none.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;
import kd.conc.conbs.opplugin.amendment.Amendments;

/** The change resume that EntityTplListOfficePlugin opens from the contract list. */
class EntityTplListOfficePluginChangeResumeTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theChangeResumeOfTheSelectedContractOpensOnlyWhereItCountsChanges() {
        Amendments.contract(shell);
        String out = Amendments.lines(shell.run("insert msbd_changeresume srcbillid=100004 srcbillno=HT001 currentchangenumber=1",
                "list mscon_contract", "click billlistap 100004", "click bar_bizchangeresume"));
        assertTrue(out.contains("[form] msbd_changeresumeform opened from mscon_contract\n[params] {srcbillid=100004, srcbillno=HT001}"), out);
        // The second case runs in its own shell with the same contract and resume, so only
        // currentchangenumber differs, 0 instead of 1, and it alone decides whether the form
        // opens.
        ShellScript none = new ShellScript();
        Amendments.contract(none);
        out = none.run("insert msbd_changeresume srcbillid=100004 srcbillno=HT001 currentchangenumber=0",
                "list mscon_contract", "click billlistap 100004", "click bar_bizchangeresume");
        assertTrue(!out.contains("msbd_changeresumeform"), out);
    }
}
