/*
 * Runs the review record sync against a local HTTP server that answers as the agent. The server
 * hands out a token and serves 120 records, 50 to a page. It drops the connection on the first
 * four page requests. The first sync must still read every page after those drops. The second
 * sync, with the served status changed, must update the 120 stored rows instead of adding more.
 * The fields are shared between the test thread and the server's handler.
 */
package kd.conc.conbs.business.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.threads.ThreadPools;
import kd.conc.conbs.AgentSetup;
import kd.conc.conbs.ShellScript;

class SCReviewRecordSyncServiceTest {
    /**
     * Each page request is logged in arrival order. The server handler adds entries while the test
     * thread reads them, hence the copy-on-write list.
     */
    private final List<String> pages = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * The executeStatus put into every served record. It is changed between syncs to show that
     * stored rows are updated in place.
     */
    private String status = "running";

    @AfterEach
    void stop() {
        // Stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    void allPagesAreReadAfterADroppedConnectionAndStoredRecordsAreUpdated() throws IOException, InterruptedException {
        // Port 0 lets the system pick a free port. Binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        ShellScript shell = new ShellScript();
        shell.run("insert bos_user number=U1 name=Alice");
        // The agent base url is built from the port the server actually got.
        AgentSetup.configure(shell, "http://localhost:" + server.getAddress().getPort());

        String stored = sync(shell);
        // the client library retries a dropped GET three times itself; the sync's own retry comes after
        assertEquals(List.of("dropped", "dropped", "dropped", "dropped", "pageNo=1", "pageNo=2", "pageNo=3"), pages);
        // After the drops, pages 1 to 3 cover all 120 records, and a stored row carries the first
        // served status.
        assertTrue(stored.contains("bizbillid=900001, entityid=mscon_contract, screviewrecordid=120, executestatus=running"), stored);

        status = "finished";
        stored = sync(shell);
        // The row count stays at 120 and no row still reads running, so the second sync overwrote
        // the existing records.
        assertTrue(stored.contains("[query] mscon_review_record: 120 rows") && !stored.contains("executestatus=running"), stored);
    }

    /** One pass of the record sync for bill 900001, run to its end; the stored records. */
    private static String sync(ShellScript shell) throws InterruptedException {
        SCReviewRecordSyncService.asyncSyncReviewRecordOnce("900001", "mscon_contract", 100001L);
        ThreadPools.awaitIdle();
        return shell.run("query mscon_review_record");
    }

    /** The agent's token, and 120 records in pages; the first page request's connection is dropped, and each retry of it by the client library. */
    private void answer(HttpExchange exchange) throws IOException {
        JSONObject body = new JSONObject();
        body.put("code", 200);
        String query = exchange.getRequestURI().getQuery();
        // Token requests are answered on every call and never logged, so only page requests count
        // toward the drops.
        if (exchange.getRequestURI().getPath().endsWith("/token")) {
            body.put("data", JSONObject.parseObject("{\"accessToken\":\"t1\",\"expiresIn\":7200}"));
        } else if (pages.size() < 4) {
            pages.add("dropped");
            // Closing without a response is what the client sees as a dropped connection.
            exchange.close();
            return;
        } else {
            // Takes the digits after pageNo= from the query string.
            int pageNo = Integer.parseInt(query.replaceAll(".*pageNo=(\\d+).*", "$1"));
            pages.add("pageNo=" + pageNo);
            JSONArray list = new JSONArray();
            // Page n holds ids (n-1)*50+1 through min(n*50, 120). For example, page 3 holds 101 to
            // 120, only 20 records.
            for (int n = (pageNo - 1) * 50 + 1; n <= Math.min(pageNo * 50, 120); n++) {
                list.add(JSONObject.parseObject("{\"id\":\"" + n + "\",\"executeStatus\":\"" + status + "\",\"fileId\":\"f" + n + "\"}"));
            }
            JSONObject data = new JSONObject();
            data.put("list", list);
            // The total stays at 120 on every page.
            data.put("total", 120);
            body.put("data", data);
        }
        byte[] out = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        // The body is fully built first, so its exact length can be sent before writing it.
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
