/*
 * Opens three pages in turn and checks that each is refused by the licence check, naming the
 * object mscon_examinerecord. A refused page must emit neither an iframe nor a URL.
 */
package kd.conc.conbs.formplugin.dynamic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ConcSmPluginTest {
    @Test
    void theAgentHomeReviewRuleAndReviewSchemePagesAreRefusedByTheLicenceCheck() {
        ShellScript shell = new ShellScript();
        // A user exists in the session before any of the pages is opened.
        shell.run("insert bos_user number=U1 name=Alice");
        // The same shell is reused, so each refusal happens with the previous page already
        // refused.
        for (String form : new String[] {"mscon_sc_home", "mscon_sc_reviewrule", "mscon_sc_reviewscheme"}) {
            String out = shell.run("open " + form);
            assertTrue(out.contains("[form] " + form + " did not open: 没有许可：app 4B5/AQ5Y/RMX object mscon_examinerecord"), out);
            assertTrue(!out.contains("[iframe]") && !out.contains("[url]"), out);
        }
    }
}
