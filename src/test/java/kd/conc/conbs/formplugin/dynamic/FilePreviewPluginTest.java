/*
 * Opens mscon_filepreview with a url and a file name and checks that the web office control loads
 * the file read-only with its toolbars off. confirm returns "confirm" and closes the form. Opened
 * without parameters, the form loads nothing.
 */
package kd.conc.conbs.formplugin.dynamic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class FilePreviewPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theFileOpensReadOnlyAndConfirmReturnsConfirm() {
        String url = "http://localhost:8080/ierp/attachment/download.do?path=%2Fa%2Fcontract.docx";
        String out = shell.run("open mscon_filepreview url=" + url + " filename=contract.docx", "op confirm");
        // The read-only value true must be sent before the open call, which carries both the file
        // name and the url.
        assertTrue(out.indexOf("{\"Value\":true}") < out.indexOf("[weboffice] webofficeap open contract.docx " + url)
                && out.contains("setToolbars false") && out.contains("[return] {\"data\":\"confirm\"}")
                && out.contains("[form] mscon_filepreview closed"), out);
        String nothing = shell.run("open mscon_filepreview");
        // Without a url, neither the open call nor the read-only switch is issued.
        assertFalse(nothing.contains("webofficeap open") || nothing.contains("SetReadOnly"), nothing);
    }
}
