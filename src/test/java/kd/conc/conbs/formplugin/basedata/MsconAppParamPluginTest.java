/*
 * Checks that opening the application-parameter form calls the knowledge-base index query and
 * still opens with an empty index when the call returns nothing.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class MsconAppParamPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void openingAsksTheKnowledgeBaseForItsIndexesAndOpensOnAnEmptyAnswer() {
        String out = shell.run("open mscon_appparam", "show index");
        // The trailing [] shows the service was called with no arguments.
        assertTrue(out.contains("[service] ai/gai GaiRagService.queryIndexMethod[]"), out);
        assertTrue(out.contains("[form] mscon_appparam opened") && out.contains("[show] index = "), out);
    }
}
