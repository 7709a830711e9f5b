/*
 * Finishes the first amendment, then uses Amendments.generate to start a second one. Saving and
 * submitting that amendment leaves version 3 in progress. changecontent then embeds
 * conbs_changeversion, whose timeline lists the changed versions newest first, each with its user
 * and time.
 */
package kd.conc.conbs.formplugin.change;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;
import kd.conc.conbs.opplugin.amendment.Amendments;

class ChangeVersionPluginTest {
    @Test
    void theTimelineListsTheChangedVersionsNewestFirstWithTheLatestStatus() {
        ShellScript shell = Amendments.audited();
        shell.run("op signfinish", "close", "close");
        Amendments.generate(shell);
        String out = Amendments.lines(shell.run("set performamount 500 0", "op save", "op submit", "close", "close",
                "open mscon_contract 100004", "op changecontent"));
        // (?s) lets .* span lines. Version 3 appears first with its in-change status and a full
        // timestamp, then version 2. The timeline is printed before the line saying the version
        // form opened inside the content form.
        assertTrue(out.matches("(?s).*\\[timeline] timeline: 2 items\n  第3版\\(变更中\\) \\[Alice \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d]\n"
                + "  第2版 \\[Alice [^]]+]\n\\[form] conbs_changeversion opened in conbs_changecontent\n.*"), out);
    }
}
