/*
 * Checks the perform-type form: the perform entity gives three fixed component rows and a fixed
 * element tree, dynamic component rows add, reorder and drop their own tree nodes, and save checks
 * that required metadata fields stay required. Component definitions are inserted before each
 * test, so their ids are known to the commands.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class PerformTypeEditTest {
    private static final String NL = System.lineSeparator();
    private final ShellScript shell = new ShellScript();

    @BeforeEach
    void components() {
        // Ids follow insert order: CD1 100001, CD2 100002, CD3 100003; CD3 shares CD1's entity
        // mscon_componentdemo.
        shell.run("insert mscon_componentdefine number=CD1 name=Guarantee componententity=mscon_componentdemo status=C",
                "insert mscon_componentdefine number=CD2 name=Payment componententity=mscon_componentdemo2 status=C",
                "insert mscon_componentdefine number=CD3 name=GuaranteeAgain componententity=mscon_componentdemo status=C");
    }

    @Test
    void thePerformEntityGivesTheFixedComponentsAndTheirTree() {
        String out = shell.run("open mscon_performtype", "set number PT1", "set name Outgoing", "f7 performentity",
                "set performentity mscon_performplanout", "show");
        // The entity picker offers two entities and leaves out the template mscon_conperformtpl.
        assertTrue(out.contains("[f7] performentity (bos_entityobject): 2 rows") && !out.contains("[mscon_conperformtpl]"), out);
        assertTrue(out.contains("0: seq=1, componentkey=performtabpage, componentname=履约计划, isfixedcomponent=true, belongpanle=componenttabap" + NL
                + "    1: seq=2, componentkey=objecttabpage, componentname=标的, isfixedcomponent=true, belongpanle=componenttabap" + NL
                + "    2: seq=3, componentkey=issuetabpage, componentname=问题, isfixedcomponent=true, belongpanle=componenttabap"), out);
        // Rows 0 to 2 are the fixed components on componenttabap, and the fixed tree has 90 rows
        // for this entity.
        assertTrue(out.contains("fixedtreeentry: 90 rows") && out.contains("itemkey=org, itemname=org, itemtype=FIELDAP, mustinput=true"), out);

        out = shell.run("delrow componententry 1", "show componentkey 1", "set performentity mscon_performplanin", "show");
        // Deleting a fixed row is refused with a tip naming row 2, and the row keeps its key.
        assertTrue(out.contains("[tip] componententry第2行，isfixedcomponent为“是”，不允许删行。") && out.contains("componentkey 1 = objecttabpage"), out);
        // Switching to the incoming entity keeps the three fixed rows and rebuilds the tree under
        // the incoming plan's root.
        assertTrue(out.contains("componententry: 3 rows") && out.contains("itemname=收款履约计划, itemtype=FORMAP"), out);

        // The error names org, so row 47 of the rebuilt tree is org, and making it optional must
        // fail the save.
        out = shell.run("set mustinput false 47", "op save");
        assertTrue(out.contains("save failed") && out.contains("fixedtreeentry“org”字段必填性与元数据设置冲突，请修改。"), out);
        out = shell.run("set mustinput true 47", "op save", "query mscon_performtype number=PT1", "close");
        assertTrue(out.contains("save succeeded"), out);
        String id = ContractTypePluginTest.id(out);
        shell.run("insert mscon_type number=T1 name=Sales performtype=" + id);
        out = shell.run("open mscon_performtype " + id, "show performentity", "show enableconfirm");
        // Once a type refers to the saved perform type, both performentity and enableconfirm are
        // disabled.
        assertTrue(out.contains("(disabled)" + NL + "> show enableconfirm" + NL + "[show] enableconfirm = false (disabled)"), out);
    }

    @Test
    void dynamicComponentsBuildMoveAndDropTheirTreeNodes() {
        shell.run("open mscon_performtype", "set number PT1", "set name Outgoing", "set performentity mscon_performplanout",
                "addrow componententry", "set belongpanle tabap 3", "set entryenable true 3", "set componentdefine 100001 3",
                "addrow componententry", "set belongpanle tabap 4", "set entryenable true 4", "set componentdefine 100002 4");
        String out = shell.run("show");
        // The component key and name come from the definition's number and name.
        assertTrue(out.contains("componentdefine=[100001] CD1 Guarantee, componentkey=CD1, componentname=Guarantee, entryenable=true"), out);
        assertTrue(out.contains("dynamicitempid=mscon_componentdemo, dynamicitemkey=guarantor,")
                && out.contains("dynamicitempid=mscon_componentdemo2, dynamicitemkey=payee,"), out);
        // Each definition adds its own root node and field nodes, and the nodes appear in the
        // order of the component rows.
        assertTrue(out.indexOf("dynamicitemkey=mscon_componentdemo,") < out.indexOf("dynamicitemkey=mscon_componentdemo2,"), out);
        assertTrue(out.contains("dynamicitemkey=mscon_componentdemo, dynamicitemname=示例构件, dynamicitemtype=FORMAP"), out);

        out = shell.run("addrow componententry", "set componentdefine 100003 5", "show componentdefine 5", "delrow componententry 5");
        // CD3 repeats CD1's entity, so it is refused with a tip and the value is cleared before
        // the row is deleted.
        assertTrue(out.contains("[tip] 组件定义的组件实体不允许重复。") && out.contains("[show] componentdefine 5 = " + NL), out);

        out = shell.run("click componententry 4", "op componentmoveup", "op componentupdate", "show");
        // After moving row 4 up and updating, CD2 sits on row 3 and its nodes now come before
        // CD1's.
        assertTrue(out.indexOf("dynamicitemkey=mscon_componentdemo2,") < out.indexOf("dynamicitemkey=mscon_componentdemo,"), out);
        assertTrue(out.contains("3: seq=4, componentdefine=[100002] CD2") && out.contains("4: seq=5, componentdefine=[100001] CD1"), out);
        // No printed field name may carry the dynamic prefix twice after the update.
        assertFalse(out.contains("dynamicdynamic"), out);

        out = shell.run("click componententry 3", "op componentmoveup", "click componententry 0", "op componentmovedown");
        // A dynamic row cannot move above the fixed rows, and a fixed row cannot move at all.
        assertTrue(out.contains("[tip] 动态组件应在固定组件之后。") && out.contains("[tip] 固定组件不允许移动。"), out);

        out = shell.run("set entryenable false 3", "show");
        // Row 3 is CD2 after the move, so disabling it drops CD2's nodes but keeps CD1's
        // guarantor.
        assertTrue(out.contains("dynamicitemkey=guarantor,") && !out.contains("dynamicitemkey=mscon_componentdemo2,")
                && !out.contains("dynamicitemkey=payee,"), out);
        out = shell.run("set entryenable true 3", "delrow componententry 4", "show");
        // Deleting row 4 (CD1) leaves four rows and removes CD1's nodes, while the re-enabled CD2
        // has its payee back.
        assertTrue(out.contains("componententry: 4 rows") && out.contains("dynamicitemkey=payee,")
                && !out.contains("dynamicitemkey=mscon_componentdemo,") && !out.contains("dynamicitemkey=guarantor,"), out);
    }

    @Test
    void componentUpdateKeepsTheRowSettingsAndSaveRefusesAnOptionalRequiredItem() {
        shell.run("open mscon_performtype", "set number PT1", "set name Outgoing", "set performentity mscon_performplanout",
                "addrow componententry", "set belongpanle tabap 3", "set entryenable true 3", "set componentdefine 100001 3",
                "addrow componententry", "set belongpanle tabap 4", "set entryenable true 4", "set componentdefine 100002 4");
        // The guarantor node's row index is looked up because it depends on where the tree puts
        // the component nodes.
        String g = ContractTypePluginTest.row(shell.run("show"), "dynamicitemkey=guarantor,");
        String out = shell.run("set dynamicdisplayname \"Guarantor name\" " + g, "op componentupdate", "show dynamicdisplayname " + g,
                "show dynamicitemname " + g, "show dynamicmustinput " + g);
        // The update keeps the edited display name while the item name and required flag come back
        // from the metadata.
        assertTrue(out.contains("componentupdate succeeded") && out.contains("[show] dynamicdisplayname " + g + " = Guarantor name")
                && out.contains("[show] dynamicitemname " + g + " = guarantor") && out.contains("[show] dynamicmustinput " + g + " = true"), out);
        // Making a metadata-required field optional fails the save, naming the dynamic tree.
        out = shell.run("set dynamicmustinput false " + g, "op save");
        assertTrue(out.contains("save failed") && out.contains("dynamictreeentry“guarantor”字段必填性与元数据设置冲突，请修改。"), out);
        // With the flag restored and row 3 disabled, the save succeeds.
        out = shell.run("set dynamicmustinput true " + g, "set entryenable false 3", "op save");
        assertTrue(out.contains("save succeeded"), out);
    }
}
