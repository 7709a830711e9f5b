/*
 * Opens the model contract dialog from the contract list and checks its quick search. The search
 * offers number and name, and each search narrows the template list to a single row.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ModelCreatePluginTest {
    private static final String NL = System.lineSeparator();
    private final ShellScript shell = ContractCreationFixture.shell();

    @Test
    void theQuickSearchOffersCodeAndNameAndFiltersTheTemplates() {
        String opened = shell.run("list mscon_contract org.id=100002", "click tblcreate_modelcont");
        assertTrue(opened.contains("[filter] filtercontainerap quick search: number, name"), opened);
        // Searching name for Service finds only ServiceTemplate; the number search further down
        // finds only M1.
        String out = shell.run("click filtercontainerap name=Service");
        assertTrue(out.endsWith("[list] mscon_modelcontract: 1 rows" + NL + "  [100012] M2 ServiceTemplate" + NL), out);
        out = shell.run("click filtercontainerap number=M1");
        assertTrue(out.endsWith("[list] mscon_modelcontract: 1 rows" + NL + "  [100010] M1 GoodsTemplate" + NL), out);
    }
}
