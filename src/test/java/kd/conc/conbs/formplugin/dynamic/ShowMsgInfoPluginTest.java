/*
 * Drives the mscon_showmsginfo form through a scripted shell. A list passed in contnoinfo becomes
 * one listresults row per number, a single plain value gives no rows, and OK closes the form.
 */
package kd.conc.conbs.formplugin.dynamic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ShowMsgInfoPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theNumbersPassedAreListedAndOkCloses() {
        // The := form passes the value as a list, unlike the plain = in the next test. The OK
        // click runs after show, so the close line follows the rows.
        String out = shell.run("open mscon_showmsginfo contnoinfo:=['HT-001','HT-002']", "show", "click btnok");
        assertTrue(out.contains("listresults: 2 rows") && out.contains("number=HT-001") && out.contains("number=HT-002"), out);
        assertTrue(out.contains("[form] mscon_showmsginfo closed"), out);
    }

    @Test
    void aSingleNumberThatIsNoListGivesNoRows() {
        String out = shell.run("open mscon_showmsginfo contnoinfo=HT-001", "show");
        assertTrue(out.contains("listresults: 0 rows"), out);
    }
}
