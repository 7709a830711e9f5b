/*
 * Uploads a local file through the review window. The agent's upload endpoint accepts offer.docx,
 * then the iframe opens the review work page for the new file, and the iframe's reply leads to a
 * running mscon_review_record. A file type the agent rejects ends in an error message and no
 * iframe.
 */
package kd.conc.conbs.formplugin.dynamic.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.threads.ThreadPools;
import kd.conc.conbs.AgentSetup;
import kd.conc.conbs.ShellScript;

class SCReviewFileUploadPluginTest {
    @Test
    void aLocalFileIsUploadedReviewedInTheIframeAndItsRecordSyncedOrTheAgentsErrorShown(@TempDir Path dir) throws InterruptedException {
        ShellScript shell = new ShellScript();
        AgentSetup.contract(shell, dir);
        AgentSetup.agent(shell);
        shell.run("open mscon_sc_review_win billno=100005 entityId=mscon_contract " + AgentSetup.ATTACH_LIST);
        String out = shell.run("upload labelapupload1 " + AgentSetup.file(dir, "offer.docx", "PK offer"), "click buttonap");
        assertTrue(out.contains("[agent] POST /infra/file/upload -> 200"), out);
        assertTrue(out.matches("(?s).*\\[iframe\\] iframeap shows .*%2Faicontract%2Freview%2Fwork%3Fmode%3Diframe%26bizBillId%3D100005"
                + "%26entityId%3Dmscon_contract%26fileVersion%3D1%26fileId%3D\\w+\\R.*"), out);
        assertTrue(shell.run("click iframeap").contains("\"reviewRecordId\":\"1\""));
        // Waiting on ThreadPools first keeps the query from running before the record that follows
        // the iframe click is stored.
        ThreadPools.awaitIdle();
        String stored = shell.run("query mscon_review_record");
        assertTrue(stored.contains("bizbillid=100005, entityid=mscon_contract, screviewrecordid=1, executestatus=running, fileid="), stored);
        assertTrue(stored.contains("filename=offer.docx, creator=[100002] U1 Alice"), stored);

        // The second upload reuses the open window. The agent's 400 must stop the flow before any
        // iframe line is printed.
        out = shell.run("upload labelapupload1 " + AgentSetup.file(dir, "notes.txt", "notes"), "click buttonap");
        assertTrue(out.contains("[agent] POST /infra/file/upload -> 400 file type not supported: notes.txt"), out);
        assertTrue(out.contains("[error] 合同智能体文件上传失败，请重试。") && !out.contains("[iframe]"), out);
    }
}
