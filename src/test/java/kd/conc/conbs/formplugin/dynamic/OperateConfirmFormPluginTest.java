/*
 * Drives the confirm dialog mscon_operate_confirm for bizclose and bizcancel. It shows one
 * confirmation line per contract number, each operation having its own reason field. btnmore is
 * visible only when several numbers are passed. An empty or blank reason in the active field is
 * refused, and a valid one is returned together with the opkey.
 */
package kd.conc.conbs.formplugin.dynamic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class OperateConfirmFormPluginTest {
    /**
     * The tip shown whenever the active reason field is empty or blank.
     */
    private static final String NO_REASON = "[tip] 请录入原因。";
    private final ShellScript shell = new ShellScript();

    @Test
    void closingNeedsAReasonAndReturnsItWithTheOpKey() {
        // Several contract numbers are passed as a JSON list.
        String open = shell.run("open mscon_operate_confirm opkey=bizclose contnoinfo:=['HT-001','HT-002']", "show", "show btnmore");
        assertTrue(open.contains("HT-001: 确认关闭？") && open.contains("HT-002: 确认关闭？"), open);
        // For bizclose the cancel reason is hidden, and btnmore is visible with an empty value.
        assertTrue(open.contains("description_cancle =  (hidden)") && open.contains("[show] btnmore = " + System.lineSeparator()), open);
        assertTrue(shell.run("click btnok").contains(NO_REASON));
        // A reason of only spaces is refused just like an empty one.
        assertTrue(shell.run("set description_close \"  \"", "click btnok").contains(NO_REASON));
        String out = shell.run("set description_close \"customer withdrew\"", "click btnok");
        assertTrue(out.contains("[return] {\"data\":\"customer withdrew\",\"opkey\":\"bizclose\"}"), out);
    }

    @Test
    void voidingOneBillHidesMoreAndReadsTheVoidReason() {
        // A single number is passed as a plain string rather than a list.
        String open = shell.run("open mscon_operate_confirm opkey=bizcancel contnoinfo=HT-003", "show", "show btnmore");
        // For bizcancel the message warns that voiding cannot be undone, and the close reason is
        // hidden.
        assertTrue(open.contains("HT-003: 合同作废不可逆，确认作废？") && open.contains("description_close =  (hidden)"), open);
        assertTrue(open.contains("[show] btnmore =  (hidden)"), open);
        // Filling the hidden close field does not satisfy the cancel operation.
        assertTrue(shell.run("set description_close \"ignored\"", "click btnok").contains(NO_REASON));
        String out = shell.run("set description_cancle \"duplicate bill\"", "click btnok");
        assertTrue(out.contains("[return] {\"data\":\"duplicate bill\",\"opkey\":\"bizcancel\"}"), out);
    }

    @Test
    void moreOpensTheNumberListAndTheDialogStaysOpen() {
        shell.run("open mscon_operate_confirm opkey=bizclose contnoinfo:=['HT-001','HT-002']");
        // btnmore opens mscon_showmsginfo, which lists the numbers as rows. The later btnok and
        // show run in that session.
        String out = shell.run("click btnmore", "show", "click btnok", "show content");
        assertTrue(out.contains("mscon_showmsginfo opened from mscon_operate_confirm") && out.contains("listresults: 2 rows"), out);
        assertTrue(out.contains("[show] content = HT-001"), out);
        // No [return] appears, so the confirm dialog has not returned a reason.
        assertFalse(out.contains("[return]"), out);
    }
}
