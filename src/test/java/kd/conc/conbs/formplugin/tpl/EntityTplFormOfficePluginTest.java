/*
 * Exercises the contract form while it edits its main document in an embedded online editor.
 * Toolbar clicks hold back the save or submit operation until the editor answers through
 * onGetCustomParam and afterUpload callbacks. Switching template, type or form asks for
 * confirmation before the main document is replaced or cleared. Uploads, copies and a licence
 * check are covered as well. Tests continue on the contract form that the setup leaves open or
 * reopen it by id, and Apache POI writes and reads the Word files passed through the editor.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.conc.conbs.ShellScript;

class EntityTplFormOfficePluginTest {
    /**
     * Word file uploaded to both templates and also handed back by the editor in the new-bill
     * test.
     */
    private static final String DOC = "src/test/resources/docs/contract.docx";
    private final ShellScript shell = new ShellScript();

    /** Org 100001, user 100002, types 100003/100004, templates 100005/100007 with the document; contract 100009 on 100005. */
    @BeforeEach
    void contractOnATemplate() {
        // Ends with the saved contract still open and template 100005 chosen, so each test begins
        // on that form.
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice",
                "insert mscon_type number=T1 name=Sales", "insert mscon_type number=T2 name=Purchase paydirect=PAY",
                "open mscon_modelcontract", "set number M1", "set name Sales", "upload modelattachment " + DOC, "op save", "close",
                "open mscon_modelcontract", "set number M2", "set name Lease", "upload modelattachment " + DOC, "op save", "close",
                "open mscon_contract", "set org 100001", "set conttype 100003", "set billname \"Lease v1.2\"",
                "set contstatus 1739036353116520448", "op save", "set modelcontract 100005");
    }

    @Test
    void savingFetchesTheEditedDocumentRenamesItAndSubmitMakesItReadOnly(@TempDir Path dir) throws Exception {
        // Writes a one-paragraph Word file that the afterUpload callback below gives to the form
        // as the edited document.
        Path edited = dir.resolve("edited.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(edited)) {
            doc.createParagraph().createRun().setText("Edited in the browser");
            doc.write(out);
        }
        // Clicking save only asks the editor to upload, under the callback id beforeUpload_save;
        // no save operation runs yet.
        String save = shell.run("set billname \"Lease final\"", "click bar_save");
        assertTrue(save.contains("beforeUpload_save") && !save.contains("[operation] save"), save);
        // The editor's reply is a JSON string inside JSON, hence the escaped quotes. Result ok is
        // followed by afterUpload with the edited file, and the afterUpload_save callback then
        // runs the save. Backslashes become slashes so a Windows path stays valid inside the JSON.
        String out = shell.run("weboffice webofficeap onGetCustomParam {\"id\":\"beforeUpload_save\",\"data\":\"{\\\"data\\\":{\\\"result\\\":\\\"ok\\\"}}\"}",
                "weboffice webofficeap afterUpload {\"file\":\"" + edited.toString().replace("\\", "/") + "\"}",
                "weboffice webofficeap onGetCustomParam {\"id\":\"afterUpload_save\"}", "query bd_attachment");
        assertTrue(out.contains("afterUpload_save") && out.contains("[operation] save succeeded"), out);
        // The stored attachment must be named after the new bill name, giving Lease final.docx;
        // its url is captured to open the stored file.
        Matcher stored = Pattern.compile("name=Lease final\\.docx, .*?url=(\\S+),").matcher(out);
        assertTrue(stored.find(), out);
        // Reading the stored file back with POI proves that the edited content, not the template's
        // copy, was kept.
        try (InputStream in = Files.newInputStream(kd.bos.host.Files.path(stored.group(1))); XWPFDocument doc = new XWPFDocument(in)) {
            assertEquals("Edited in the browser", doc.getParagraphs().get(0).getText());
        }
        // The insert output is cut down to the new category id. After the type form is closed,
        // party A is set on the contract form below it before submitting.
        String category = shell.run("insert mscon_category number=C1 name=Contract entity=mscon_contract")
                .replaceAll("(?s).*\\[insert\\] mscon_category \\[(\\d+)\\].*", "$1");
        shell.run("open mscon_type 100003", "set category " + category, "op save", "close", "set patype bos_org", "set parta 100001");
        // With result nochange, submit goes on without an upload and must show the submit, a
        // {"Value":true} message and status B.
        String submit = shell.run("click bar_submit",
                "weboffice webofficeap onGetCustomParam {\"id\":\"beforeUpload_submit\",\"data\":\"{\\\"data\\\":{\\\"result\\\":\\\"nochange\\\"}}\"}",
                "weboffice webofficeap onGetCustomParam {\"id\":\"afterUpload_submit\"}", "show billstatus");
        assertTrue(submit.contains("[operation] submit succeeded") && submit.contains("{\"Value\":true}")
                && submit.contains("billstatus = B"), submit);
    }

    @Test
    void aFailedEditorSaveStopsTheOperation() {
        // SpaceFull and an error reply each give their own tip, with reason and errno joined by a
        // colon as in busy:7, and neither lets the save run.
        String out = shell.run("click bar_save",
                "weboffice webofficeap onGetCustomParam {\"id\":\"beforeUpload_save\",\"data\":\"{\\\"data\\\":{\\\"result\\\":\\\"SpaceFull\\\"}}\"}",
                "weboffice webofficeap onGetCustomParam {\"id\":\"beforeUpload_save\",\"data\":\"{\\\"data\\\":{\\\"error\\\":true,\\\"reason\\\":\\\"busy\\\",\\\"errno\\\":7}}\"}");
        assertTrue(out.contains("[tip] 文件保存失败，空间已满。") && out.contains("[tip] busy:7")
                && !out.contains("[operation] save"), out);
        // A reply with error false and no result still counts as a failed save.
        out = shell.run("click bar_save",
                "weboffice webofficeap onGetCustomParam {\"id\":\"beforeUpload_save\",\"data\":\"{\\\"data\\\":{\\\"error\\\":false}}\"}");
        assertTrue(out.contains("[tip] 文件保存失败。") && !out.contains("[operation] save"), out);
    }

    @Test
    void switchingTemplateTypeOrFormReplacesOrClearsTheMainDocumentAfterTheConfirmation() {
        // After yes, the main document is replaced by one named from the bill name Lease v1.2 with
        // its dot dropped, giving Lease v12.docx.
        String template = shell.run("set modelcontract 100007", "answer yes", "query bd_attachment", "show");
        assertTrue(template.contains("[confirm] 切换“modelcontract”，将清除主合同") && template.contains("bd_attachment: 2 rows")
                && template.contains("ismain=true, attachment=[100013] Lease v12.docx"), template);
        shell.run("close", "close");
        // Answering no keeps the old type, T1.
        String kept = shell.run("open mscon_contract 100009", "set conttype 100004", "answer no", "show conttype");
        assertTrue(kept.contains("[confirm] 切换“conttype”") && kept.contains("conttype = [100003] T1 Sales"), kept);
        shell.run("close", "close");
        String customer = shell.run("insert bd_customer number=C1 name=Acme").replaceAll("(?s).*\\[insert\\] bd_customer \\[(\\d+)\\].*", "$1");
        // After yes, the type change clears party A, its type and the template, and opens a blank
        // Word document in the editor.
        String type = shell.run("open mscon_contract 100009", "set patype bd_customer", "set parta " + customer, "set conttype 100004",
                "answer yes", "show modelcontract", "show parta", "show patype");
        assertTrue(type.contains("parta = " + System.lineSeparator()) && type.contains("patype = " + System.lineSeparator()), type);
        assertTrue(type.contains("modelcontract = \n") || type.contains("modelcontract = " + System.lineSeparator()), type);
        assertTrue(type.contains("openNew word"), type);
        shell.run("close", "close");
        // Switching to form C empties the attachment entry and hides the template field.
        String form = shell.run("open mscon_contract 100009", "set contform C", "answer yes", "show");
        assertTrue(form.contains("[confirm] 切换“contform”") && form.contains("attentry: 0 rows")
                && form.contains("modelcontract =  (hidden)"), form);
        // Clearing the type is refused with a tip, and the old type stays.
        String cleared = shell.run("set conttype null", "show conttype");
        assertTrue(cleared.contains("[tip] “conttype”不能为空。") && cleared.contains("conttype = [100003] T1 Sales"), cleared);
    }

    @Test
    void eachSwitchOnTheSameOpenFormAsksAgain() {
        // The confirmation is asked on every switch, not once per form: a no on the second switch
        // keeps M2, and a later type change still asks.
        String first = shell.run("set modelcontract 100007", "answer yes");
        assertTrue(first.contains("[confirm] 切换“modelcontract”") && first.contains("open Alice"), first);
        String again = shell.run("set modelcontract 100005", "answer no", "show modelcontract");
        assertTrue(again.contains("[confirm] 切换“modelcontract”") && again.contains("modelcontract = [100007] M2 Lease"), again);
        String type = shell.run("set conttype 100004", "answer yes", "show modelcontract");
        assertTrue(type.contains("[confirm] 切换“conttype”") && type.contains("openNew word")
                && type.contains("modelcontract = " + System.lineSeparator()), type);
    }

    @Test
    void aDocumentWrittenInANewBillIsStoredWithTheBillAndTheSaveGoesOn() {
        // A new bill switched to form C and then to B receives a document from the editor; both
        // the saved bill and an attachment named Draft.docx must then exist.
        String out = shell.run("open mscon_contract", "set org 100001", "set conttype 100003", "set billname Draft",
                "set contstatus 1739036353116520448", "set contform C", "set contform B", "click bar_save",
                "weboffice webofficeap onGetCustomParam {\"id\":\"beforeUpload_save\",\"data\":\"{\\\"data\\\":{\\\"result\\\":\\\"ok\\\"}}\"}",
                "weboffice webofficeap afterUpload {\"file\":\"" + DOC + "\"}", "query mscon_contract billname=Draft", "query bd_attachment name=Draft.docx");
        assertTrue(out.contains("afterUpload_save") && out.contains("mscon_contract: 1 rows") && out.contains("bd_attachment: 1 rows"), out);
    }

    @Test
    void anUploadedFileBecomesTheMainContractOfASavedBill() {
        // Upload on an unsaved bill is refused with a tip, and the upload form does not open.
        String unsaved = shell.run("open mscon_contract", "set org 100001", "set conttype 100003", "set billname Supply",
                "set contstatus 1739036353116520448", "set contform B", "click bar_uploadfile");
        assertTrue(unsaved.contains("[tip] 请先保存单据。") && !unsaved.contains("mscon_uploadfile opened"), unsaved);
        // After save, the upload form opens from the contract, and confirming it makes the
        // uploaded file the main contract.
        String out = shell.run("op save", "click bar_uploadfile", "upload attachmentpanelap " + DOC, "click btnok", "show");
        assertTrue(out.contains("[form] mscon_uploadfile opened from mscon_contract") && out.contains("[operation] saveop succeeded")
                && out.contains("ismain=true, attachment=[100014] contract.docx"), out);
        // A second upload first warns about overwriting; after yes, only one contract.docx row
        // exists and the main row points at a new attachment id.
        String again = shell.run("click bar_uploadfile", "answer yes", "upload attachmentpanelap " + DOC, "click btnok",
                "query bd_attachment name=contract.docx", "show");
        assertTrue(again.contains("[confirm] 上传文件将覆盖已编辑文件") && again.contains("bd_attachment: 1 rows")
                && !again.contains("id=100014,") && again.contains("ismain=true, attachment=[100017] contract.docx, attachname="), again);
    }

    @Test
    void aCopyIsSavedReStampedAndGetsABlankDocumentOnlyWhereItHadNone() {
        // Copying the setup contract saves the copy, giving two contracts, and keeps the main
        // document row with uploader Alice and an upload time, with no blank document opened.
        String copy = shell.run("op copy", "show", "query mscon_contract");
        assertTrue(copy.contains("[operation] saveop succeeded") && copy.contains("mscon_contract: 2 rows")
                && copy.contains("ismain=true, attachment=[100010] Lease v12.docx, attachname=Lease v12.docx, uploader=[100002] U1 Alice, uploadtime=")
                && !copy.contains("openNew"), copy);
        // A bill saved under form B with no document gets a blank Word document when it is copied.
        String blank = shell.run("open mscon_contract", "set org 100001", "set conttype 100003", "set billname Service",
                "set contstatus 1739036353116520448", "set contform B", "op save", "op copy");
        assertTrue(blank.contains("openNew word"), blank);
    }

    @Test
    void theAiChatTabStaysHiddenAsTheLicenceIsRefused() {
        // The licence check is refused, so the tab stays hidden and the chat form is never opened.
        String out = shell.run("close", "close", "open mscon_contract 100009", "show tabpageap1");
        assertTrue(out.contains("[licence] refused") && out.contains("tabpageap1 =  (hidden)"), out);
        assertFalse(out.contains("gai_gpt_conversation"), out);
    }
}
