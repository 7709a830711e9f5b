/*
 * Opens the review window for contract 100005, which already has a stored review record for
 * attachment 100003. It picks that attachment and confirms. The page shown must be the agent's
 * ticket url, carrying a percent-encoded redirect to the record's review work page. The base url
 * is saved with two trailing slashes, and the expected url has one, so they must be stripped.
 */
package kd.conc.conbs.business.service.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.conc.conbs.AgentSetup;
import kd.conc.conbs.ShellScript;

class SmartContractRedirectServiceTest {
    @Test
    void theBaseLosesItsTrailingSlashesAndAReviewedAttachmentOpensItsRecordsPage(@TempDir Path dir) {
        ShellScript shell = new ShellScript();
        AgentSetup.contract(shell, dir);
        String agent = AgentSetup.agent(shell);
        // Two trailing slashes are added to the base so the shown url shows whether they were
        // removed.
        shell.run("open mscon_paramconfig", "set baseurl " + agent + "//", "click save", "close");
        // This record ties attachment 100003 of bill 100005 to review 7001, which becomes the work
        // page id in the redirect.
        shell.run("insert mscon_review_record billno=R1 attachmentid=100003 bizbillid=100005 entityid=mscon_contract screviewrecordid=7001"
                + " fileid=fl1 fileversionid=1 createtime=now-5m");
        String out = shell.run("open mscon_sc_review_win billno=100005 entityId=mscon_contract " + AgentSetup.ATTACH_LIST,
                "click imageap", "click entryentity 0", "click barconfirm");
        // Percent-encodes the agent address by hand so it matches the redirect_url parameter.
        String encoded = agent.replace(":", "%3A").replace("/", "%2F");
        assertTrue(out.contains("shows " + agent + "/?ticket="), out);
        assertTrue(out.contains("&redirect_url=" + encoded + "%2Faicontract%2Freview%2Fwork%2F7001%3Fmode%3Diframe%26"), out);
        // the review of the picked attachment is started in the page, so that the record sync ends
        assertTrue(shell.run("click iframeap").contains("\"page\":\"/aicontract/review/work/7001\""));
        // Cancels the sync for bill 100005 so no background pass is left running.
        SCReviewRecordSyncService.cancelSync("100005");
    }
}
