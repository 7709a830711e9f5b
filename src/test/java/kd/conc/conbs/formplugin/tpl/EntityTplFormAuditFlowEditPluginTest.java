/*
 * Drives the audit-time edit form through the shell and replays two editor messages. The
 * open-status message makes the plug-in send a SetReadOnly(false) call, so the document becomes
 * editable, while a bookmark answer leaves the output untouched.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplFormAuditFlowEditPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theOpenStatusMakesTheDocumentEditableAndOtherAnswersLeaveIt() {
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice", "open mscon_contract_auditedit");
        String opened = shell.run("weboffice webofficeap onSendOpenStatus {}");
        assertTrue(opened.contains("\"method\":\"ActiveDocument.SetReadOnly($0)\",\"params\":{\"$0\":[{\"Value\":false}]}"), opened);
        String other = shell.run("weboffice webofficeap onGetAllBookmarks {\"id\":\"check\",\"bookmarks\":[]}");
        // The bookmark answer yields a single line of output, so no message other than the open
        // status gets a reaction.
        assertEquals(1, other.trim().split("\\R").length, other);
    }
}
