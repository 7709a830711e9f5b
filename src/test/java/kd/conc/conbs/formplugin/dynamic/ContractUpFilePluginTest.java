/*
 * Drives the upload dialog mscon_uploadfile, whose inteldraw box stays disabled until the panel
 * holds a file. On btnok the dialog returns JSON whose data string contains attachmentList, plus
 * an inteldraw map and extractFiled true when smart drafting is checked. btnok with no file keeps
 * the form open with a tip, and removing a file switches smart drafting off and disables it again.
 * Every test starts from the file and open form prepared in aFileOnDisk.
 */
package kd.conc.conbs.formplugin.dynamic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.conc.conbs.ShellScript;

class ContractUpFilePluginTest {
    private final ShellScript shell = new ShellScript();
    /**
     * JUnit injects a new temporary directory for every test.
     */
    @TempDir
    Path dir;
    private String contract;

    @BeforeEach
    void aFileOnDisk() throws IOException {
        // The file is plain text with a .docx name, which is all the upload needs here. Opening
        // the form is the shared first step for every test.
        contract = Files.writeString(dir.resolve("contract.docx"), "Contract text").toString();
        shell.run("open mscon_uploadfile");
    }

    @Test
    void okReturnsTheUploadedFilesWithSmartDrafting() {
        // Before any upload the box is off and disabled.
        assertTrue(shell.run("show inteldraw").contains("inteldraw = false (disabled)"));
        String upload = shell.run("upload attachmentpanelap " + contract, "show inteldraw");
        // The line separator right after false proves that no "(disabled)" suffix follows once a
        // file is present.
        assertTrue(upload.contains("[show] inteldraw = false" + System.lineSeparator()), upload);
        String out = shell.run("set inteldraw true", "click btnok");
        // The data value is itself a JSON string, so its inner quotes appear escaped in the
        // transcript.
        assertTrue(out.contains("[return] {\"data\":\"{\\\"attachmentList\\\":[{") && out.contains("\\\"name\\\":\\\"contract.docx\\\""), out);
        // With smart drafting checked, the data map holds inteldraw true and extractFiled is true.
        assertTrue(out.contains("\\\"data\\\":{\\\"inteldraw\\\":true},\\\"extractFiled\\\":true}"), out);
    }

    @Test
    void okWithoutSmartDraftingReturnsTheFilesOnly() {
        String out = shell.run("upload attachmentpanelap " + contract, "click btnok");
        // Unchecked smart drafting gives extractFiled false and no inteldraw key at all.
        assertTrue(out.contains("\\\"name\\\":\\\"contract.docx\\\"") && out.contains("\\\"extractFiled\\\":false}") && !out.contains("inteldraw"), out);
    }

    @Test
    void okWithoutAFileKeepsTheFormOpenWithATip() {
        String out = shell.run("click btnok");
        // Without a file the tip is shown and the form does not close.
        assertTrue(out.contains("[tip] 请上传文件。") && !out.contains("closed"), out);
    }

    @Test
    void removingAFileTurnsSmartDraftingOffAndLeavesTheFileOut() throws IOException {
        String annex = Files.writeString(dir.resolve("annex.docx"), "Annex").toString();
        // Two files are uploaded and smart drafting is turned on before contract.docx is removed.
        String out = shell.run("upload attachmentpanelap " + contract, "upload attachmentpanelap " + annex, "set inteldraw true",
                "remove attachmentpanelap contract.docx", "show inteldraw", "click btnok");
        // After the removal the box is off and disabled again, and only the remaining annex is
        // returned.
        assertTrue(out.contains("[show] inteldraw = false (disabled)") && out.contains("\\\"name\\\":\\\"annex.docx\\\"")
                && !out.contains("\\\"name\\\":\\\"contract.docx\\\"") && out.contains("\\\"extractFiled\\\":false}"), out);
    }
}
