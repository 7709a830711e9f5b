/*
 * Creates a contract from a template through the list's create-from-template dialog. A type under
 * a category for mscon_contract and a template that applies to that type and carries a Word
 * document are stored first. Choosing type node 100003 and template row 100004 and confirming
 * opens a saved contract with org, type, form A and the template filled in, and with a main
 * attachment copied from the template's document.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplFormOfficePluginCreateTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void aContractCreatedFromATemplateTakesOrgTypeTemplateFormAndTheTemplatesDocument() throws Exception {
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice",
                "insert mscon_category id=900001 number=C1 name=Contracts entity=mscon_contract status=C",
                "insert mscon_type number=T1 name=Goods status=C category=900001 isleaf=true longnumber=T1",
                "open mscon_modelcontract", "set number M1", "set name Goods", "set status C", "addrow applytypeentry",
                "set entrycontype 100003 0", "upload modelattachment src/test/resources/docs/contract.docx", "op save", "close",
                "list mscon_contract org.id=100001");
        String out = shell.run("click tblcreate_modelcont", "click treeview 100003", "click billlistap 100004", "op confirmop",
                "show", "query bd_attachment");
        assertTrue(out.contains("[form] mscon_contract opened from mscon_contract") && out.contains("[operation] saveop succeeded"), out);
        assertTrue(out.contains("org = [100001] O1 Org1") && out.contains("conttype = [100003] T1 Goods")
                && out.contains("contform = A") && out.contains("modelcontract = [100004] M1 Goods"), out);
        assertTrue(out.contains("atttype=2, ismain=true"), out);
        // Captures the url of the stored .docx attachment from the query output, so the stored
        // file itself can be opened and read.
        Matcher stored = Pattern.compile("\\[query\\] bd_attachment: \\d+ rows\\R  id=\\d+, name=\\S+\\.docx, .*?url=(\\S+),").matcher(out);
        assertTrue(stored.find(), out);
        try (InputStream in = Files.newInputStream(kd.bos.host.Files.path(stored.group(1))); XWPFDocument doc = new XWPFDocument(in)) {
            // The copy's first paragraph is expected to read like the template document's.
            assertEquals("Party B: ____", doc.getParagraphs().get(0).getText());
        }
        assertTrue(shell.run("query mscon_contract").contains("modelcontract=[100004] M1 Goods"));

        // The cached return is taken once: closing the dialog and a plain new give an empty contract.
        out = shell.run("close", "close", "click tblcreate_modelcont", "close", "op new", "show conttype", "show attentry");
        assertTrue(out.contains("[show] conttype = \n".replace("\n", System.lineSeparator()))
                && out.contains("[show] attentry = \n".replace("\n", System.lineSeparator())), out);
    }
}
