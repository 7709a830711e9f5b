/*
 * Checks sign-finish on an audited amendment. It writes the edited perform rows back into source
 * 100004, raises the source's version to 2, records the changer and marks the log row C.
 * Sign-finish on a plain contract writes nothing back and leaves no log.
 */
package kd.conc.conbs.opplugin.amendment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AmendmentSingFinishOpTest {
    @Test
    void signFinishWritesTheChangesBackAndFinishesTheLog() {
        ShellScript shell = Amendments.audited();
        String out = Amendments.lines(shell.run("op signfinish", "open mscon_contract 100004", "show", "query conbs_changelog xbillid=100008"));
        // Version 2 and changer U1 Alice (user 100002) are the values sign-finish set on the
        // source.
        assertTrue(out.contains("version = 2\n") && out.contains("changestatus = C\n  changer = [100002] U1 Alice"), out);
        // The deleted row 100006 is gone from the source. Row 100007 now carries 450, and the
        // added row sits under id 100013 with seq 3.
        assertTrue(out.contains("performentry: 2 rows\n    0: id=100007, seq=2, performrate=45.00, performamount=450, description=second, perentrychangetype=B\n"
                + "    1: id=100013, seq=3, performrate=25.00, performamount=250, description=third, perentrychangetype=B\n"), out);
        assertTrue(out.contains("xbillno=HT001_1, changestatus=C"), out);
    }

    @Test
    void signFinishOfAContractThatIsNoAmendmentWritesNothingBack() {
        ShellScript shell = new ShellScript();
        Amendments.contract(shell);
        String out = shell.run("open mscon_contract 100004", "op signfinish", "query mscon_contract id=100004", "query conbs_changelog");
        // The absence of version and changer text, together with an empty log, shows nothing was
        // written back.
        assertTrue(out.contains("[operation] signfinish succeeded") && !out.contains("version=") && !out.contains("changer=")
                && out.contains("conbs_changelog: 0 rows"), out);
    }
}
