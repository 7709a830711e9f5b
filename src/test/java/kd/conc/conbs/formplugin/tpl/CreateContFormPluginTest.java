/*
 * Opens the create-contract dialog from the contract list. It takes the org of the list filter and
 * offers only the leaf types T1 and T2, leaving out the parent type and the amendment category.
 * Changing the org clears the type, and OK without both org and type returns nothing.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class CreateContFormPluginTest {
    private static final String NL = System.lineSeparator();
    private final ShellScript shell = ContractCreationFixture.shell();

    @Test
    void theDialogTakesTheListsOrgAndOffersTheLeafTypes() {
        String out = shell.run("list mscon_contract org.id=100002", "click tblcreate_form", "show orgfield", "f7 conttype");
        assertTrue(out.contains("[show] orgfield = [100002] O1 HeadOffice"), out);
        assertTrue(out.contains("[f7] conttype (mscon_type): 2 rows" + NL + "  [100007] T1 Goods" + NL + "  [100008] T2 Services" + NL), out);
    }

    @Test
    void aChangedOrgClearsTheTypeAndOkWithoutOrgOrTypeKeepsTheDialogOpen() {
        shell.run("list mscon_contract", "click tblcreate_form");
        String out = shell.run("show orgfield", "set conttype " + ContractCreationFixture.GOODS, "click btnok", "close");
        // Without an org filter the list passes no org, so OK with only a type returns nothing.
        assertTrue(out.contains("[show] orgfield = " + NL) && !out.contains("[return]"), "no org chosen in the list: " + out);
        shell.run("list mscon_contract org.id=100002", "click tblcreate_form");
        // Changing the org after the type empties the type, so OK neither returns nor closes.
        out = shell.run("set conttype " + ContractCreationFixture.GOODS, "set orgfield 100003", "show conttype", "click btnok");
        assertTrue(out.contains("[show] conttype = " + NL) && !out.contains("[return]") && !out.contains("closed"), out);
    }
}
