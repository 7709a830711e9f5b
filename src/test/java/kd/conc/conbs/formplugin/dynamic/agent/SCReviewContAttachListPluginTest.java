/*
 * Lists a contract's attachments in the review picker and returns the chosen one. The stored
 * mscon_review_record marks attachment 100003's row with its agent file and record ids, while the
 * other row carries none. Confirming needs a selected row, and the returned JSON carries a
 * download URL and the record id as a string.
 */
package kd.conc.conbs.formplugin.dynamic.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.conc.conbs.AgentSetup;
import kd.conc.conbs.ShellScript;

class SCReviewContAttachListPluginTest {
    @Test
    void theReviewableAttachmentsAreListedWithTheirReviewFlagsAndTheChosenOneIsReturned(@TempDir Path dir) {
        ShellScript shell = new ShellScript();
        AgentSetup.contract(shell, dir);
        // This record ties attachment 100003 to bill 100005, so the first listed row shows
        // reviewrecord=true and record 7001.
        shell.run("insert mscon_review_record billno=R1 attachmentid=100003 bizbillid=100005 entityid=mscon_contract screviewrecordid=7001"
                + " fileid=fl1 fileversionid=1 createtime=now-5m");
        String out = shell.run("open mscon_cont_attachlist bizBillId=100005 entityId=mscon_contract " + AgentSetup.ATTACH_LIST, "show");
        assertTrue(out.contains("entryentity: 2 rows"), out);
        assertTrue(out.contains("attachname=main.docx, size=0.015625, attachment=[100003] main.docx, uploader=Alice, reviewrecord=true,"
                + " scfileid=fl1, scfileversionid=1, screviewrecordid=7001"), out);
        // The line separator right after uploader shows that the second row has no review fields.
        assertTrue(out.contains("attachment=[100004] appendix.pdf, uploader=Alice" + System.lineSeparator()), out);

        assertTrue(shell.run("click barconfirm").contains("[tip] 请选择要提交审查的附件。"));
        out = shell.run("click entryentity 0", "click barconfirm");
        assertTrue(out.matches("(?s).*\\[return\\] \\{\"attachmentId\":100003,\"fileName\":\"main.docx\","
                + "\"fileUrl\":\"[^\"]*/attachment/download\\.do\\?path=%2F\\w+%2Fmain\\.docx\","
                + "\"scReviewRecordId\":\"7001\"}.*"), out);
    }
}
