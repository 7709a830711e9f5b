/*
 * Follows the agent token across three record-sync passes for bill 100005. The first pass fetches
 * a token. The second reuses the kept one. After the agent command runs again on the same port,
 * the page request is refused with 401, a new token is fetched, and the page is asked for again.
 * Each pass reads only the output it printed itself.
 */
package kd.conc.conbs.business.helper.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.threads.ThreadPools;
import kd.conc.conbs.AgentSetup;
import kd.conc.conbs.ShellScript;
import kd.conc.conbs.business.service.agent.SCReviewRecordSyncService;

class IgaAuthHelperTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theTokenIsAskedForOnceKeptAndAskedForAgainWhenTheAgentRefusesIt() throws InterruptedException {
        shell.run("insert bos_user number=U1 name=Alice");
        String agent = AgentSetup.agent(shell);
        // The first pass has no token, so it must POST for one.
        String out = sync();
        assertTrue(out.contains("[agent] POST /api/iga/auth/token -> 200"), out);

        out = sync();
        // The token is kept between passes, so no token request appears.
        assertTrue(!out.contains("/api/iga/auth/token"), out);

        // Re-runs the agent command on the port taken from the end of the agent's address.
        shell.run("agent " + agent.substring(agent.lastIndexOf(':') + 1));
        out = sync();
        int refused = out.indexOf("[agent] GET /api/review/record/page -> 401");
        int token = out.indexOf("[agent] POST /api/iga/auth/token -> 200");
        // The order is the point here: refusal first, then a fresh token, then the same page
        // succeeding.
        assertTrue(refused >= 0 && token > refused && out.indexOf("[agent] GET /api/review/record/page -> 200") > token, out);
    }

    /** One pass of the record sync for bill 100005, run to its end; what the agent printed meanwhile. */
    private String sync() throws InterruptedException {
        // Everything printed before this offset belongs to earlier passes.
        int from = shell.printed().length();
        SCReviewRecordSyncService.asyncSyncReviewRecordOnce("100005", "mscon_contract", 100001L);
        // The sync runs on a thread pool. Waiting for the pool to go idle makes the captured
        // output complete.
        ThreadPools.awaitIdle();
        return shell.printed().substring(from);
    }
}
