/*
 * Sends conbs.extract events through the shell and checks how the extraction record named by
 * taskId is filled. With the bookmark method, values are read from the Word file at the request's
 * url, whether or not the entity has a business mapping. A request that makes the extractor fail
 * marks the record failed. An event without a request leaves the record as it was.
 */
package kd.conc.conbs.business.service.extract.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.conc.conbs.Docx;
import kd.conc.conbs.ShellScript;

class ExtractEventServiceTest {
    private final ShellScript shell = new ShellScript();

    /**
     * Builds the event's request in single-quoted JSON. The schema asks for variables V01 and V02
     * with method C, and the file path follows the '@'.
     */
    private static String request(Path docx, String params) {
        return "{'url':'@" + docx + "','schema':{'schemaId':1,'entity':'mscon_contract','method':'C','extractItems':"
                + "[{'number':'V01','name':'Seller','type':'A'},{'number':'V02','name':'Amount','type':'A'}]},'params':" + params + "}";
    }

    @Test
    void theBookmarkMethodFillsTheRecordFromTheDocumentAndAFailingExtractorMarksItFailed(@TempDir Path dir) throws Exception {
        // Each value sits inside a bookmark named for its variable number.
        Path docx = Docx.write(dir.resolve("contract.docx"), "Purchase contract", "var_text_1_V01", "Alpha Ltd", "var_text_2_V02", "120000.00");
        // M1 maps V01 to contractname and V02 to signallamount. Record T1's entries point at both
        // variables.
        shell.run("insert mscon_vardata number=V01 name=Seller vartype=A", "insert mscon_vardata number=V02 name=Amount vartype=A",
                "insert mscon_bizmapping number=M1 entity=mscon_contract entryentity.vardata=100001;100002 entryentity.bizfieldnumber=contractname;signallamount",
                "insert mscon_extractrecord billno=T1 executionstatus=2 biztimebegin=now-1m extinfoentry.vardata=100001;100002");
        shell.run("event conbs.extract {'taskId':'T1','appId':'conbs'} " + request(docx, "{'pkId':1,'conttype':'Purchase'}"));
        String out = shell.run("open mscon_extractrecord 100006", "show");
        // Success is status 0. Both bookmark values reach the entries, and the amount also shows a
        // bill-field result.
        assertTrue(out.contains("executionstatus = 0") && out.contains("bmextractresult_tag=Alpha Ltd")
                && out.contains("bmextractresult_tag=120000.00, bfbillresult_tag=120000.00"), out);

        // T2 sends a confidence param in place of conttype and has no entries. T3's event carries
        // no request at all.
        shell.run("insert mscon_extractrecord billno=T2 executionstatus=2 biztimebegin=now-1m",
                "event conbs.extract {'taskId':'T2','appId':'conbs'} " + request(docx, "{'pkId':1,'confidence':'high'}"),
                "insert mscon_extractrecord billno=T3 executionstatus=2 biztimebegin=now-1m",
                "event conbs.extract {'taskId':'T3','appId':'conbs'}");
        String failed = shell.run("query mscon_extractrecord billno=T2", "query mscon_extractrecord billno=T3");
        // T2 ends at status 1 after the extractor fails. T3 stays at status 2 because there was
        // nothing to work on.
        assertTrue(failed.contains("billno=T2, billstatus=A, executionstatus=1") && failed.contains("billno=T3, billstatus=A, executionstatus=2"), failed);
    }

    @Test
    void theBookmarkMethodFillsTheRecordForAnEntityWithoutABusinessMapping(@TempDir Path dir) throws Exception {
        Path docx = Docx.write(dir.resolve("contract.docx"), "Purchase contract", "var_text_1_V01", "Alpha Ltd");
        // No mscon_bizmapping row is inserted, so the entity has no business mapping.
        shell.run("insert mscon_vardata number=V01 name=Seller vartype=A",
                "insert mscon_extractrecord billno=T1 executionstatus=2 biztimebegin=now-1m extinfoentry.vardata=100001");
        shell.run("event conbs.extract {'taskId':'T1','appId':'conbs'} " + request(docx, "{'pkId':1}"));
        String out = shell.run("open mscon_extractrecord 100002", "show");
        // Without a mapping, the bookmark value still reaches the record and the run succeeds.
        assertTrue(out.contains("executionstatus = 0") && out.contains("bmextractresult_tag=Alpha Ltd"), out);
    }
}
