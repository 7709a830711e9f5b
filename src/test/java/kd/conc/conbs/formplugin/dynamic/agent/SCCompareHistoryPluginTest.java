/*
 * Checks that the compare-history form, once AgentSetup has configured the agent, loads both
 * iframes with a ticket URL. In each, the redirect_url is the encoded history page in iframe mode
 * for bill 100005 and its entity.
 */
package kd.conc.conbs.formplugin.dynamic.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.AgentSetup;
import kd.conc.conbs.ShellScript;

class SCCompareHistoryPluginTest {
    @Test
    void bothIframesShowTheCompareHistoryOfTheBill() {
        ShellScript shell = new ShellScript();
        AgentSetup.agent(shell);
        String out = shell.run("open mscon_sc_comparehistory billno=100005 entityId=mscon_contract");
        for (String frame : new String[] {"fulliframeap", "billiframeap"}) {
            // The trailing \R makes entityId the last redirect parameter, right before the line
            // ends.
            assertTrue(out.matches("(?s).*\\[iframe\\] " + frame + " shows http://localhost:\\d+/\\?ticket=\\w+&.*redirect_url="
                    + "http%3A%2F%2Flocalhost%3A\\d+%2Faicontract%2Fcompare%2Fhistory%3Fmode%3Diframe%26bizBillId%3D100005%26entityId%3Dmscon_contract\\R.*"), out);
        }
    }
}
