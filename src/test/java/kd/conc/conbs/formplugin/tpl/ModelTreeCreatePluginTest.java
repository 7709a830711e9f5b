/*
 * Exercises the type tree of the model contract dialog. Clicking a type filters the templates.
 * Confirming a template on a leaf type hands org, type, template and the template's files to the
 * new contract. Search or a row click moves the tree's focus. The constructor runs before each
 * test, so every test begins by clicking the create button on the already listed contracts.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Session;
import kd.conc.conbs.ShellScript;
import kd.conc.conbs.business.helper.ContractCreateInfoHelper;
import kd.conc.conbs.common.enums.CreateTypeEnum;
import kd.conc.conbs.common.pojo.ContractCreateData;

class ModelTreeCreatePluginTest {
    private static final String NL = System.lineSeparator();
    private final ShellScript shell = ContractCreationFixture.shell();

    ModelTreeCreatePluginTest() {
        // Adds a frame template for type 100006, then lists the contracts of org 100002 so that
        // the dialog opens with that org.
        shell.run("insert mscon_modelcontract number=M3 name=SalesFrame status=C applytypeentry.entrycontype=100006",
                "list mscon_contract org.id=100002");
    }

    @Test
    void aLeafTypeAndItsTemplateReturnOrgTypeTemplateAndFiles() {
        String out = shell.run("click tblcreate_modelcont", "show treeview", "click treeview " + ContractCreationFixture.GOODS);
        // The tree opens focused, marked *, on the all-types root, with Sales beneath it.
        assertTrue(out.contains("[show] treeview = " + NL + "  全部类型 *" + NL + "    + Sales" + NL), out);
        assertTrue(out.endsWith("[list] mscon_modelcontract: 1 rows" + NL + "  [100010] M1 GoodsTemplate" + NL), out);

        // Confirming with the goods template closes the dialog and opens the contract. Its create
        // data names the model create type and the org, type and template ids, and its attachments
        // list the template's two files in order.
        out = shell.run("click billlistap " + ContractCreationFixture.GOODS_TEMPLATE, "op confirmop");
        assertTrue(out.contains("[form] mscon_createmodcont closed") && out.contains("[form] mscon_contract opened from mscon_contract"), out);
        ContractCreateData data = ContractCreateInfoHelper.getInfo(Session.current().top());
        assertEquals(CreateTypeEnum.CREATE_MODELCONT, data.getCreateType());
        assertEquals(List.of(ContractCreationFixture.ORG, ContractCreationFixture.GOODS, ContractCreationFixture.GOODS_TEMPLATE),
                List.of(data.getOrgFiled(), data.getTypeFiled(), data.getModelContFiled()));
        assertEquals(List.of("goods.docx", "goods-annex.docx"), data.getAttachmentList().stream().map(a -> a.get("name")).toList());
    }

    @Test
    void noTemplateOrATemplateWithoutALeafTypeUnderTheFocusIsRefused() {
        shell.run("click tblcreate_modelcont");
        // Node 0 is the all-types root. Confirming with no template chosen is refused with the tip
        // asking for a template.
        String out = shell.run("click treeview 0", "op confirmop");
        assertTrue(out.endsWith("[tip] 请选择一份合同范本。" + NL), out);
        // With Sales focused and row 100021 chosen, confirmation is refused with the tip asking
        // for a leaf contract type, and the dialog returns nothing.
        out = shell.run("click treeview " + ContractCreationFixture.SALES, "click billlistap 100021", "op confirmop");
        assertTrue(out.endsWith("[tip] 请选择末级合同类型。" + NL) && !out.contains("[return]"), out);
    }

    @Test
    void searchAndARowClickUnderAllTypesFocusTheMatchingType() {
        shell.run("click tblcreate_modelcont");
        // Searching Serv finds the Services type, focuses it under Sales and lists its one
        // template, M2.
        String out = shell.run("click searchap Serv", "show treeview");
        assertTrue(out.contains("    Sales" + NL + "      Goods" + NL + "      Services *" + NL) && out.contains("[list] mscon_modelcontract: 1 rows" + NL + "  [100012] M2"), out);
        // A search with no matching type gives the tip that the contract type does not exist.
        out = shell.run("click searchap Nothing");
        assertTrue(out.contains("[tip] 合同类型不存在。"), out);
        // Clicking the goods template while the root is focused moves the focus to its type,
        // Goods.
        out = shell.run("click treeview 0", "click billlistap " + ContractCreationFixture.GOODS_TEMPLATE, "show treeview");
        assertTrue(out.contains("      Goods *" + NL), out);
    }

    @Test
    void aTypeOfAnotherContractEntityIsNotFoundBySearch() {
        shell.run("click tblcreate_modelcont");
        // Search does not find Amend, a type of another contract entity: it tips as not found and
        // leaves the root focused.
        String out = shell.run("click searchap Amend", "show treeview");
        assertTrue(out.contains("[tip] 合同类型不存在。") && out.contains("  全部类型 *" + NL), out);
    }
}
