/*
 * Edits a contract annex through mscon_cont_attach_edit and its web office control. Editing is
 * refused while can_edit_cont_attach is off, and it is always refused for the main contract in row
 * 0. Once the parameter is on, clicking the annex row opens the editor with that row's attachment
 * id. Saving runs bar_save, a beforeUpload_save callback carrying result ok, afterUpload with the
 * edited file, and then afterUpload_save. After that the stored attachment's file holds the new
 * content, while a callback without the ok result produces a failure tip.
 */
package kd.conc.conbs.formplugin.dynamic;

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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.conc.conbs.ShellScript;

class ContractAttachEditPluginTest {
    /**
     * The same document serves as the model contract's file and as the annex.
     */
    private static final String DOC = "src/test/resources/docs/contract.docx";
    private final ShellScript shell = new ShellScript();

    @Test
    void anAnnexRowOpensTheVersionEditorWhenAllowedAndItsSaveOverwritesTheFile(@TempDir Path dir) throws Exception {
        // Ids follow insertion order: org 100001, user 100002, type 100003, model 100004. The
        // contract is saved once before the model is set, and again after the annex row 1 gets its
        // file.
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice",
                "insert mscon_type number=T1 name=Sales",
                "open mscon_modelcontract", "set number M1", "set name Sales", "upload modelattachment " + DOC, "op save", "close",
                "open mscon_contract", "set org 100001", "set conttype 100003", "set billname Lease",
                "set contstatus 1739036353116520448", "op save", "set modelcontract 100004",
                "addrow attentry", "upload attachment " + DOC + " 1", "set attachname Annex.docx 1", "op save");
        // Row 1 is refused because the feature is off, and row 0 is refused as the main contract.
        // Neither click opens the editor.
        String refused = shell.run("click attachname 1", "click attachname 0");
        assertTrue(refused.contains("[tip] 系统未开启合同附件编辑功能") && refused.contains("[tip] 暂不支持编辑主合同。")
                && !refused.contains("mscon_cont_attach_edit"), refused);
        // A fresh one-paragraph document stands for the file the web office would upload after
        // editing.
        Path edited = dir.resolve("annex.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(edited)) {
            doc.createParagraph().createRun().setText("Annex, second version");
            doc.write(out);
        }
        // The parameter is switched on through the parameter form, which is then closed so the
        // click lands on the contract again.
        String opened = shell.run("open mscon_paramconfig", "set can_edit_cont_attach true", "click save", "close", "click attachname 1");
        // The editor receives the annex row's attachment id and opens the web office control.
        assertTrue(opened.contains("[form] mscon_cont_attach_edit opened from mscon_contract") && opened.contains("[params] {attachmentId=100010}")
                && opened.contains("[weboffice] webofficeap open"), opened);
        // The callbacks are sent in the order the plugin expects: beforeUpload_save with result
        // ok, then afterUpload with the file path in forward slashes, then afterUpload_save.
        String saved = shell.run("click bar_save",
                "weboffice webofficeap onGetCustomParam {\"id\":\"beforeUpload_save\",\"data\":\"{\\\"data\\\":{\\\"result\\\":\\\"ok\\\"}}\"}",
                "weboffice webofficeap afterUpload {\"file\":\"" + edited.toString().replace("\\", "/") + "\"}",
                "weboffice webofficeap onGetCustomParam {\"id\":\"afterUpload_save\"}", "query bd_attachment name=contract.docx");
        assertTrue(saved.contains("afterUpload_save") && saved.contains("[success] 保存成功。"), saved);
        // The reluctant match takes the url of attachment 100010 up to the next comma.
        Matcher stored = Pattern.compile("id=100010, name=contract.docx, .*?url=(\\S+),").matcher(saved);
        assertTrue(stored.find(), saved);
        // The file behind the stored url must now contain the edited paragraph.
        try (InputStream in = Files.newInputStream(kd.bos.host.Files.path(stored.group(1))); XWPFDocument doc = new XWPFDocument(in)) {
            assertEquals("Annex, second version", doc.getParagraphs().get(0).getText());
        }
        assertFalse(saved.contains("[error]"), saved);
        // This beforeUpload_save carries error false instead of result ok.
        String failed = shell.run("click bar_save",
                "weboffice webofficeap onGetCustomParam {\"id\":\"beforeUpload_save\",\"data\":\"{\\\"data\\\":{\\\"error\\\":false}}\"}");
        // A callback without result ok gives the failure tip and no success message.
        assertTrue(failed.contains("[tip] 文件保存失败。") && !failed.contains("[success]"), failed);
    }

    @Test
    void anAnnexRowWithoutAFileSaysSoInsteadOfOpeningTheEditor() {
        // The feature is enabled, but row 0 gets only a name and no uploaded file.
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice", "insert mscon_type number=T1 name=Sales",
                "open mscon_paramconfig", "set can_edit_cont_attach true", "click save", "close",
                "open mscon_contract", "set org 100001", "set conttype 100003", "set billname Lease", "addrow attentry",
                "set attachname Annex.docx 0");
        String out = shell.run("click attachname 0");
        // The tip says the row has no attachment, and the editor does not open.
        assertTrue(out.contains("[tip] 当前行没有附件。") && !out.contains("mscon_cont_attach_edit"), out);
    }
}
