/*
 * Shared fixtures for the amendment tests, meant to be called in order. contract seeds and audits
 * the source, generate opens a new amendment from the list, and edit changes its perform rows.
 * audited chains all three and then saves, submits and audits the amendment. The fixed ids the
 * tests expect depend on exactly these inserts running in this order: contract 100004, org row
 * 100005, perform rows 100006 and 100007, amendment 100008.
 */
package kd.conc.conbs.opplugin.amendment;

import kd.conc.conbs.ShellScript;

/** Shell steps the amendment tests share: a signed contract (id 100004, two perform rows, one org row) and its amendment. */
public final class Amendments {
    private Amendments() {
    }

    /** Makes the submitted and audited contract HT001 (type 100003 of the contract category 900001, party A org 100001) and leaves no form open. */
    public static String contract(ShellScript shell) {
        // The org takes 100001 and the user 100002, which later shows up as the changer. The
        // category is given the explicit id 900001, so the type takes 100003 and the contract
        // 100004.
        return shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice",
                "insert mscon_category id=900001 number=C1 name=Contract entity=mscon_contract", "insert mscon_type number=T1 name=Type1 category=900001",
                "open mscon_contract", "set billno HT001", "set billname Lease", "set org 100001", "set conttype 100003",
                "set patype bos_org", "set parta 100001", "set totalamount 1000", "set totalallamount 1000",
                "addrow performentry", "set performamount 600 0", "set performrate 60 0", "set description first 0",
                "addrow performentry", "set performamount 400 1", "set performrate 40 1", "set description second 1",
                "addrow orgscopeentry", "set apporg 100001 0", "op save", "op submit", "op audit", "close");
    }

    /** Generates an amendment of contract 100004 from the list and opens it. */
    public static String generate(ShellScript shell) {
        // answer yes replies to the confirm prompt that genamendment raises.
        return shell.run("list mscon_contract", "click billlistap 100004", "op genamendment", "answer yes");
    }

    /** On the open amendment: a row added (third, 250), row 0 deleted (cancelled), row 1 changed to 450. */
    public static String edit(ShellScript shell) {
        // The set on row 1 after the delete still reaches the original second row. So the delete
        // leaves row 0 in the grid, where it is marked cancelled, rather than removing it.
        return shell.run("click bar_newperformentry", "set performamount 250 2", "set description third 2",
                "click performentry 0", "click bar_delperformentry", "set performamount 450 1");
    }

    /** The contract, one amendment edited, saved, submitted and audited (the amendment is the open form). */
    public static ShellScript audited() {
        ShellScript shell = new ShellScript();
        contract(shell);
        generate(shell);
        edit(shell);
        // The amendment form stays open, so callers can run unaudit, signfinish or delete on it
        // directly.
        shell.run("op save", "op submit", "op audit");
        return shell;
    }

    /**
     * Turns platform line separators into \n so that assertions with embedded \n match on any OS.
     */
    public static String lines(String out) {
        return out.replace(System.lineSeparator(), "\n");
    }
}
