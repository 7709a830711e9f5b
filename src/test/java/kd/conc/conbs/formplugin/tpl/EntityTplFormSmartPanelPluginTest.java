/*
 * Runs the risk review on a saved contract that has an enabled review scheme, and checks that it
 * stops at the licence check with its tip and never reaches a confirmation.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplFormSmartPanelPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theRiskReviewStopsAtTheLicenceWithItsMessage() {
        shell.run("insert bos_org number=O1 name=Org1", "insert mscon_aiexaminescheme number=S1 name=Review entity=mscon_contract status=C",
                "open mscon_contract", "set billname Purchase", "set org 100001", "op save");
        String out = shell.run("op riskreview");
        assertTrue(out.contains("[tip] 尚未购买该功能对应的许可，请购买后再使用。") && !out.contains("[confirm]"), out);
    }
}
