/*
 * Checks that unauditing or deleting an amendment removes the conbs_changelog rows it wrote. It
 * also checks that, once sign-finish has written an amendment back, deleting a later amendment
 * leaves the earlier logs and the source's new version in place.
 */
package kd.conc.conbs.opplugin.amendment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

/** Unaudit (AmendmentCancelOp) and delete (AmendmentDeleteOp) of an amendment. */
class AmendmentCancelOpTest {
    @Test
    void unauditAndDeleteRemoveTheLogsTheAmendmentAdded() {
        ShellScript shell = Amendments.audited();
        String out = Amendments.lines(shell.run("op unaudit", "query conbs_changelog", "query mscon_contract id=100004"));
        // After unaudit the log is empty, and source contract 100004 is back to changestatus A
        // with its original type.
        assertTrue(out.contains("[query] conbs_changelog: 0 rows") && out.contains("conttype=[100003] T1 Type1,") && out.contains(", changestatus=A,"), out);
        // Saving again writes two log rows. Deleting the amendment must bring the count back to
        // zero, so the trimmed output has to end with that zero-row query.
        out = shell.run("op save", "query conbs_changelog") + shell.run("op delete", "query conbs_changelog");
        assertTrue(out.contains("conbs_changelog: 2 rows") && out.trim().endsWith("[query] conbs_changelog: 0 rows"), out);
    }

    @Test
    void afterAWriteBackTheSourceStaysChangedAndKeepsTheEarlierLogs() {
        ShellScript shell = Amendments.audited();
        // Sign-finish writes the first amendment back, and the two closes clear the open forms
        // before a second amendment is generated.
        shell.run("op signfinish", "close", "close");
        Amendments.generate(shell);
        String out = Amendments.lines(shell.run("set performamount 500 0", "op save", "query conbs_changelog")
                + shell.run("op delete", "query conbs_changelog", "query mscon_contract id=100004"));
        // After the second amendment's save there are three rows; after its delete the two from
        // the first amendment remain.
        assertTrue(out.contains("conbs_changelog: 3 rows") && out.contains("[query] conbs_changelog: 2 rows"), out);
        // The source keeps version 2 and changestatus C, with changer user 100002, from the first
        // write-back.
        assertTrue(out.contains("version=2,") && out.contains("changestatus=C, changer=[100002] U1 Alice"), out);
    }
}
