/*
 * Checks the contract list's tab bars and card actions on the fixture data plus a fourth contract.
 * Each tab caption carries its row count, a tab from each bar filters the list and the two filters
 * combine. A card action works on the current row only, and the selection comes back afterwards.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplCardListOfficePluginTest {
    private static final String NL = System.lineSeparator();
    private final ShellScript shell = ContractCreationFixture.shell();

    EntityTplCardListOfficePluginTest() {
        // CT-004 becomes id 100021, sits in O1 with the running status 100017 and has no creator.
        // O1 then holds three contracts: one draft and two running.
        shell.run("insert mscon_contract billno=CT-004 billname=Lease org=100002 conttype=100008 contstatus=100017 conmprop=A");
    }

    @Test
    void tabsShowTheirCountsAndFilterTheList() {
        String out = shell.run("list mscon_contract org.id=100002");
        for (String caption : new String[] {"tab_0 metadata {\"text\":{\"zh_CN\":\"全部(3)\"}}", "tab_1 metadata {\"text\":{\"zh_CN\":\"草稿(1)\"}}",
                "tab_3 metadata {\"text\":{\"zh_CN\":\"执行中(2)\"}}", "all_tab metadata {\"text\":{\"zh_CN\":\"全部合同(3)\"}}",
                "belong_tab metadata {\"text\":{\"zh_CN\":\"我创建的合同(2)\"}}", "canview_tab metadata {\"text\":{\"zh_CN\":\"可查看的合同(1)\"}}"}) {
            assertTrue(out.contains("[control] " + caption), out);
        }
        // tab_3 alone gives CT-002 and CT-004; adding belong_tab keeps only CT-002, the running
        // row with a creator.
        assertEquals("> click tabap tab_3" + NL + "[list] mscon_contract: 2 rows" + NL + "  [100019] CT-002" + NL + "  [100021] CT-004" + NL
                + "> click tabap_plus belong_tab" + NL + "[list] mscon_contract: 1 rows" + NL + "  [100019] CT-002" + NL,
                shell.run("click tabap tab_3", "click tabap_plus belong_tab"));
        // canview_tab stays chosen when tab_0 is clicked, so the list is CT-004, the one O1 row
        // without a creator.
        out = shell.run("click tabap_plus canview_tab", "click tabap tab_0");
        assertTrue(out.endsWith("[list] mscon_contract: 1 rows" + NL + "  [100021] CT-004" + NL), out);
    }

    @Test
    void aCardActionRunsOnTheCurrentRowOnlyAndTheSelectionComesBack() {
        shell.run("list mscon_contract org.id=100002", "click billlistap " + ContractCreationFixture.SUPPLY,
                "click billlistap " + ContractCreationFixture.UPKEEP);
        String out = shell.run("op card_trackdown", "show billlistap");
        // UPKEEP, clicked last, is the current row, and only it is marked selected while the
        // action runs.
        assertTrue(out.contains("  [100018] CT-001" + NL + "  [100019] CT-002 (selected)" + NL + "  [100021] CT-004" + NL), out);
        assertTrue(out.endsWith("selected: [100018, 100019]" + NL), out);
        // No O1 draft lacks a creator, so the list is empty and the card action finds no current
        // row.
        out = shell.run("click tabap tab_1", "click tabap_plus canview_tab", "op card_showreviewtask");
        assertTrue(out.endsWith("[failed] KDBizException: 获取当前行信息为空。" + NL), out);
    }
}
