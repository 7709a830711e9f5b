/*
 * Creates a contract without a model from the mscon_contract list through tblcreate_nonmodelcont,
 * using the shell seeded by ContractCreationFixture. After btnok, ContractCreateInfoHelper reads
 * the creation data from the top form of the current session. That data holds the create type, the
 * org and type, the attachments in upload order, and the smart-drafting map. Converting a PDF is
 * refused with a licence error, while btnok without a contract type does nothing.
 */
package kd.conc.conbs.formplugin.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Session;
import kd.conc.conbs.ShellScript;
import kd.conc.conbs.business.helper.ContractCreateInfoHelper;
import kd.conc.conbs.common.enums.CreateTypeEnum;
import kd.conc.conbs.common.pojo.ContractCreateData;
import kd.conc.conbs.formplugin.tpl.ContractCreationFixture;

class NonModelCreatePluginTest {
    /**
     * The fixture provides a shell already seeded with the org and contract type the tests refer
     * to.
     */
    private final ShellScript shell = ContractCreationFixture.shell();
    @TempDir
    Path dir;

    /**
     * Writes the content as UTF-8 under the test's temporary directory and returns the path as a
     * string for upload commands.
     */
    private String file(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8).toString();
    }

    @Test
    void okReturnsTheUploadedFilesAndTheSmartDraftingFlag() throws IOException {
        String out = shell.run("list mscon_contract org.id=100002", "click tblcreate_nonmodelcont", "show inteldraw",
                "set conttype " + ContractCreationFixture.GOODS, "upload attachmentpanelap " + file("draft.docx", "draft"),
                "upload attachmentpanelap " + file("annex.docx", "annex"), "show inteldraw", "set inteldraw true", "click btnok");
        // The smart-drafting box is disabled before any upload and enabled afterwards.
        assertTrue(out.contains("[show] inteldraw = false (disabled)") && out.contains("[show] inteldraw = false" + System.lineSeparator()), out);
        // The creation data is read after the dialog has returned.
        ContractCreateData data = ContractCreateInfoHelper.getInfo(Session.current().top());
        assertEquals(CreateTypeEnum.CREATE_NONMODELCONT, data.getCreateType());
        // The org and type fields hold the fixture's ids, joined here so one assertion checks
        // both.
        assertEquals(ContractCreationFixture.ORG + "/" + ContractCreationFixture.GOODS, data.getOrgFiled() + "/" + data.getTypeFiled());
        // Attachments keep their upload order.
        assertEquals(List.of("draft.docx", "annex.docx"), data.getAttachmentList().stream().map(a -> a.get("name")).toList());
        assertEquals(Map.of("inteldraw", true), data.getData());
    }

    @Test
    void aPdfToConvertIsRefusedByTheLicenceAndOkWithoutATypeDoesNothing() throws IOException {
        shell.run("list mscon_contract org.id=100002", "click tblcreate_nonmodelcont");
        // With no contract type set, btnok neither returns data nor closes the dialog.
        String out = shell.run("upload attachmentpanelap " + file("scan.pdf", "%PDF-1.4"), "click btnok");
        assertTrue(!out.contains("[return]") && !out.contains("closed"), out);
        // Asking to convert the PDF makes btnok fail on loading the converter licence, and nothing
        // is returned.
        out = shell.run("set conttype " + ContractCreationFixture.GOODS, "set transformpdf2word true", "click btnok");
        assertTrue(out.contains("[error] 加载Aspose.PDF.Java许可失败。") && !out.contains("[return]"), out);
        out = shell.run("set transformpdf2word false", "click btnok");
        assertTrue(out.contains("[form] mscon_nonmodelcont closed"), "without the conversion the PDF itself is returned: " + out);
        // The returned attachment is the PDF itself.
        assertEquals("scan.pdf", ContractCreateInfoHelper.getInfo(Session.current().top()).getAttachmentList().get(0).get("name"));
    }
}
