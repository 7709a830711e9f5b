/*
 * Checks that the compare and review operations on a contract prepared by AgentSetup in a
 * temporary directory are stopped by the licence check. Each gives a no-licence tip naming the
 * app, the examine record object and the user, and opens neither a form nor an agent.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.conc.conbs.AgentSetup;
import kd.conc.conbs.ShellScript;

class SCSmartCompareFormPluginTest {
    @Test
    void compareAndReviewFromTheContractAreRefusedByTheLicenceCheck(@TempDir Path dir) {
        ShellScript shell = new ShellScript();
        AgentSetup.contract(shell, dir);
        for (String op : new String[] {"aicompare", "aireview"}) {
            String out = shell.run("op " + op);
            assertTrue(out.contains("[tip] 没有许可：app 4B5/AQ5Y/RMX object mscon_examinerecord user 100002"), out);
            assertTrue(!out.contains("[form]") && !out.contains("[agent]"), out);
        }
    }
}
