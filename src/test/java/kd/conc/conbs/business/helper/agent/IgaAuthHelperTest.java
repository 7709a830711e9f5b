package kd.conc.conbs.business.helper.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.AgentSetup;
import kd.conc.conbs.ShellScript;
import kd.conc.conbs.business.service.agent.SCReviewRecordSyncService;

class IgaAuthHelperTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theTokenIsAskedForOnceKeptAndAskedForAgainWhenTheAgentRefusesIt() {
        shell.run("insert bos_user number=U1 name=Alice");
        String agent = AgentSetup.agent(shell);
        String out = sync();
        assertTrue(out.contains("[agent] POST /api/iga/auth/token -> 200"), out);

        out = sync();
        assertTrue(!out.contains("/api/iga/auth/token"), out);

        shell.run("agent " + agent.substring(agent.lastIndexOf(':') + 1));
        out = sync();
        int refused = out.indexOf("[agent] GET /api/review/record/page -> 401");
        int token = out.indexOf("[agent] POST /api/iga/auth/token -> 200");
        assertTrue(refused >= 0 && token > refused && out.indexOf("[agent] GET /api/review/record/page -> 200") > token, out);
    }

    /** One pass of the record sync for bill 100005; what the agent printed until its page was answered. */
    private String sync() {
        SCReviewRecordSyncService.asyncSyncReviewRecordOnce("100005", "mscon_contract", 100001L);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 10 && !out.toString().contains("/api/review/record/page -> 200"); i++) {
            out.append(shell.run("wait 1"));
        }
        return out.toString();
    }
}
