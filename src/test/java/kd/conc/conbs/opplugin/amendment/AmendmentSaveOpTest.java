/*
 * Checks the change log that saving and submitting an amendment writes for its source contract.
 * The log ties amendment 100008 (HT001_1) to source version 1 and holds one line per changed
 * perform-entry field, keyed by the source row id and its parent 100004. Neither a plain contract
 * nor an unedited amendment writes any log.
 */
package kd.conc.conbs.opplugin.amendment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AmendmentSaveOpTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void saveAndSubmitWriteTheChangingLogOfTheSourceContract() {
        Amendments.contract(shell);
        Amendments.generate(shell);
        Amendments.edit(shell);
        String out = Amendments.lines(shell.run("op save", "op submit", "query conbs_changelog"));
        assertTrue(out.contains("[operation] submit succeeded") && out.contains("[query] conbs_changelog: 2 rows"), out);
        assertTrue(out.contains("srcbillversion=1, xbillid=100008, xbillentity=mscon_contract, xbillno=HT001_1, changestatus=B"), out);
        // Source row 100007 changed from 400 to 450, which gives changetype B with both values.
        assertTrue(out.contains("rowid=100007, parentid=100004, entrykey=performentry, fieldkey=performamount, beforevalue=400, aftervalue=450, changetype=B"), out);
        // Source row 100006 was deleted, so only its beforevalue is given, with changetype C.
        assertTrue(out.contains("rowid=100006, parentid=100004, entrykey=performentry, fieldkey=description, beforevalue=first, changetype=C"), out);
        // The added row, 100013, has only an aftervalue and changetype A.
        assertTrue(out.contains("rowid=100013, parentid=100004, entrykey=performentry, fieldkey=performamount, aftervalue=250, changetype=A"), out);
        // The trailing newline pins a line for row 100007 whose before and after values are both
        // 400. lines() makes that check hold on any platform.
        assertTrue(out.contains("rowid=100007, parentid=100004, entrykey=performentry, fieldkey=performamount, beforevalue=400, aftervalue=400\n"), out);
    }

    @Test
    void anUnchangedAmendmentOrAPlainContractWritesNoLog() {
        Amendments.contract(shell);
        String out = shell.run("open mscon_contract 100004", "set billname Other", "op save", "close", "query conbs_changelog");
        Amendments.generate(shell);
        out += shell.run("op save", "query conbs_changelog");
        // Splitting on the zero-row text with limit -1 gives three pieces only if the text appears
        // exactly twice. It must appear once after the plain contract's edit and once after saving
        // the untouched amendment.
        assertTrue(out.split("conbs_changelog: 0 rows", -1).length == 3, out);
    }
}
