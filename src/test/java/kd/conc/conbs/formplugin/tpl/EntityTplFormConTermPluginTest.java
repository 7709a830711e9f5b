/*
 * Seeds two contract types and four clauses, saves a contract of the first type, then drives the
 * clause panel through its click messages. On opening, the panel's init data lists only audited
 * clauses tied to the contract's type or to no type at all. Collecting a clause stores a favourite
 * row for the current user, which the next opening lists under "collect". Inserting a clause sends
 * its text to the editor, and uncollecting deletes the favourite row again.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplFormConTermPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void thePanelLoadsTheTypesClausesAFavouriteIsSavedAndAClauseIsInserted() {
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice",
                "insert mscon_type number=T1 name=Sales", "insert mscon_type number=T2 name=Purchase",
                "insert mscon_term number=K1 name=Payment status=C termcontent=\"Pay in 30 days.\" mulbasedatafield=100003",
                "insert mscon_term number=K2 name=Secrecy status=C termcontent=\"Keep it secret.\"",
                "insert mscon_term number=K3 name=Import status=C termcontent=\"Duty paid.\" mulbasedatafield=100004",
                "insert mscon_term number=K4 name=Draft status=A termcontent=\"Not audited.\" mulbasedatafield=100003",
                "open mscon_contract", "set org 100001", "set conttype 100003", "set billname Lease",
                "set contstatus 1739036353116520448", "op save", "close", "close");
        String panel = shell.run("open mscon_contract 100012");
        // Worked case: the contract's type is 100003, so Payment (tied to 100003) and Secrecy
        // (tied to no type) appear, while Import (tied to 100004) and Draft (status A) do not.
        assertTrue(panel.contains("\"name\":\"Payment\"") && panel.contains("\"name\":\"Secrecy\"") && !panel.contains("Import")
                && !panel.contains("Draft\"") && !panel.contains("\"collect\"") && panel.contains("\"type\":\"init\""), panel);
        // Clause K1 got id 100005 from the insert order, which is why the collect message names
        // it.
        String collected = shell.run("click contermctrlap \"collect {contTermId:'100005'}\"", "query mscon_term_collect",
                "close", "close", "open mscon_contract 100012");
        assertTrue(collected.contains("mscon_term_collect: 1 rows") && collected.contains("mscontermid=[100005] K1 Payment, user=[100002] U1 Alice")
                && collected.contains("\"collect\":[{\"number\":\"K1\""), collected);
        String inserted = shell.run("click contermctrlap \"insert {termContent:'Pay in 30 days.'}\"",
                "click contermctrlap \"uncollect {contTermId:'100005'}\"", "query mscon_term_collect");
        assertTrue(inserted.contains("[weboffice] webofficeap insertValue Pay in 30 days.") && inserted.contains("mscon_term_collect: 0 rows"), inserted);
        // A collect message without contTermId fails while the id is parsed, and the shell reports
        // the NumberFormatException.
        String refused = shell.run("click contermctrlap \"collect {}\"");
        assertTrue(refused.contains("[failed] NumberFormatException"), refused);
    }
}
