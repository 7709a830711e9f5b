/*
 * Sends conbs.inspect events and checks the examine record named by taskId. Each request item is
 * run on its own and matched to the record entry with the same itemId. One item failing does not
 * stop the others. An event with no request leaves the record untouched. A knowledge document
 * whose upload failed is uploaded again under a name made from its source bill.
 */
package kd.conc.conbs.business.service.inspect.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class InspectEventServiceTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theCachedRequestIsInspectedItemByItemAndAMissingOneChangesNothing() {
        // The two entry rows are tied to items S and L by itemId.
        shell.run("insert mscon_examinerecord billno=R1 executionstatus=2 examsrcentity=mscon_contract examsrcbillid=500 biztimebegin=now-1m "
                + "examineentry.iteminfo_tag={'itemId':'S'};{'itemId':'L'}");
        shell.run("event conbs.inspect {'taskId':'R1','appId':'conbs'} \"{'content':'The seller pays a penalty. A bribe is forbidden.',"
                + "'schema':{'id':1,'entity':'mscon_contract','billId':500,'items':[{'inspectTool':'sensitive','itemId':'S','sensitiveWords':['bribe']},"
                + "{'inspectTool':'llm','itemId':'L','inspectRule':'Check the penalty','searchRule':'penalty'}]}}\"");
        String out = shell.run("open mscon_examinerecord 100001", "show");
        // The sensitive item finds bribe and gets B. The model item fails at vectorising the text
        // and gets C with that message. The record still ends at 0 with one failed item.
        assertTrue(out.contains("executionstatus = 0") && out.contains("examfailedtems = 1")
                && out.contains("examinestatus=B, inspectdata_tag={\"data\":{\"words\":[\"bribe\"]")
                && out.contains("examinestatus=C, inspectdata_tag={\"msg\":\"文本内容向量化异常，请联系管理员检查向量化组件。\""), out);

        shell.run("close", "insert mscon_examinerecord billno=R2 executionstatus=2 examsrcentity=mscon_contract examsrcbillid=501");
        String missing = shell.run("event conbs.inspect {'taskId':'R2','appId':'conbs'}", "query mscon_examinerecord billno=R2");
        // With no request, the service still handles the event, but R2 stays at status 2.
        assertTrue(missing.contains("[event] InspectEventService handled") && missing.contains("billno=R2, billstatus=A, executionstatus=2,"), missing);
    }

    @Test
    void aFailedEmbeddingIsUploadedAgainUnderItsOwnBillsName() {
        // Search method A with embedding number 12 means the knowledge rows live in aikm_12.
        // Document 700 has upload status F.
        shell.run("open mscon_paramconfig", "set inspectsearchmethod A", "set embeddingnumber 12", "click save", "close",
                "insert aikm_12 id=700 number=doc-700 uploadstatus=F",
                "insert mscon_embedding srcentity=mscon_contract srcid=500 repoid=42 knowledgeid=700",
                "insert mscon_examinerecord billno=R1 executionstatus=2 examsrcentity=mscon_contract examsrcbillid=500 biztimebegin=now-1m "
                + "examineentry.iteminfo_tag={'itemId':'L'}");
        String out = shell.run("event conbs.inspect {'taskId':'R1','appId':'conbs'} \"{'content':'The seller pays a penalty.',"
                + "'schema':{'id':1,'entity':'mscon_contract','billId':500,'items':[{'inspectTool':'llm','itemId':'L','searchRule':'penalty'}]}}\"");
        // The re-upload is named after the source bill id, 500.
        assertTrue(out.contains("[openapi] /v2/gai/aikmins/uploadfile {file=embedding-500.txt"), out);
    }
}
