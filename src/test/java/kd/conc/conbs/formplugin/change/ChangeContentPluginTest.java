/*
 * Starts from the audited amendment set up by Amendments.audited. After signfinish, contract
 * 100004 carries version 2, and changecontent opens conbs_changecontent. That form shows a tree of
 * changed entries with each row's current and previous values. The same form can expand, collapse,
 * search, switch to all versions and refresh, so one test walks through those steps in order on
 * the same session.
 */
package kd.conc.conbs.formplugin.change;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;
import kd.conc.conbs.opplugin.amendment.Amendments;

class ChangeContentPluginTest {
    @Test
    void theTreeOfChangedFieldsWithSearchExpandCollapseAllVersionsAndRefresh() {
        ShellScript shell = Amendments.audited();
        // The amendment is finished with signfinish, and the two open forms are closed before the
        // contract is reopened.
        shell.run("op signfinish", "close", "close");
        String out = Amendments.lines(shell.run("open mscon_contract 100004", "op changecontent", "show versioninfo", "show changelabel",
                "show changetreeview"));
        assertTrue(out.contains("[form] conbs_changecontent opened from mscon_contract"), out);
        assertTrue(out.contains("versioninfo = 版本信息(第2版)") && out.contains("changelabel = 最近一次变更"), out);
        // The tree starts collapsed, with the changed entry performentry under the root node.
        assertTrue(out.contains("changetreeview = \n  合同\n    + performentry\n"), out);
        // After expanding, searching for the row prefix marks the first matching row with *.
        out = Amendments.lines(shell.run("click expand", "click treesearch 第", "show changetreeview"));
        // Row 1 lists each changed field with its current and previous value, and row 2 is flagged
        // as an added row shown in green.
        assertTrue(out.contains("      第1行 *\n        performrate\n          当前版本 : 45\n          上一版本 : 40\n"
                + "        performamount\n          当前版本 : 450\n          上一版本 : 400\n"
                + "      第2行（增行） (green)\n        description\n          当前版本 : third\n"), out);
        out = Amendments.lines(shell.run("click collapse", "show changetreeview"));
        // Collapsing returns the tree to its initial shape at the end of the output.
        assertTrue(out.endsWith("  合同\n    + performentry\n"), out);
        out = Amendments.lines(shell.run("set isallversion true", "show changelabel", "click expand", "show changetreeview"));
        // In all-versions mode the label changes and values are labelled by version number instead
        // of current/previous.
        assertTrue(out.contains("changelabel = 全部变更") && out.contains("        performamount\n          第2版 : 450\n"), out);
        out = Amendments.lines(shell.run("click refresh", "show changetreeview"));
        // After refresh, both versions are listed newest first.
        assertTrue(out.contains("          第2版 : 450\n          第1版 : 400\n"), out);
    }

    @Test
    void fromTheAmendmentOrOnAContractWithoutChangesNothingOpens() {
        // Runs changecontent on the shell returned by Amendments.audited. A second shell runs it
        // on a contract that has no amendment.
        String out = Amendments.audited().run("op changecontent");
        ShellScript plain = new ShellScript();
        Amendments.contract(plain);
        out += plain.run("open mscon_contract 100004", "op changecontent");
        // The no-changes message must appear exactly twice, since split with -1 gives three
        // pieces, and the content form must never open.
        assertTrue(out.split("暂时没有可以进行展示的变更内容。", -1).length == 3 && !out.contains("conbs_changecontent opened"), out);
    }
}
