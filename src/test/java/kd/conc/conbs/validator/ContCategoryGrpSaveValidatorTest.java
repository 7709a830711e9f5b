/*
 * Checks contract category groups on save. A new group may not be placed under a group that a
 * contract type uses. A root group skips the check, and a root group in a batch does not stop the
 * groups after it from being checked. The @BeforeEach leaves a new group G3 open with no parent.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContCategoryGrpSaveValidatorTest {
    private final ShellScript shell = new ShellScript();

    @BeforeEach
    void groupsWithOneUsedByAType() {
        // The root group is 100001, the leaf under it is 100002, and type 100003 uses the leaf.
        shell.run("insert mscon_contcategorygrp number=G1 name=Root",
                "insert mscon_contcategorygrp number=G2 name=Leaf parent=100001",
                "insert mscon_type number=T1 name=Type1 group=100002",
                "open mscon_contcategorygrp", "set number G3", "set name Child");
    }

    @Test
    void aChildOfAGroupThatATypeUsesIsRefused() {
        String out = shell.run("set parent 100002", "op save");
        assertTrue(out.contains("请选择非叶子节点再创建节点。"), out);
        // The refused save stores nothing.
        assertTrue(shell.run("query mscon_contcategorygrp number=G3").contains(": 0 rows"));
    }

    @Test
    void aChildOfAnUnusedGroupIsSaved() {
        String out = shell.run("set parent 100001", "op save");
        assertTrue(out.contains("save succeeded"), out);
        assertTrue(shell.run("query mscon_contcategorygrp number=G3").contains("parent=[100001] G1 Root"));
    }

    @Test
    void aBatchWithARootGroupStillChecksTheGroupsAfterIt() {
        // G4 gets id 100004 and sits under the used leaf. Selecting it after the root puts both in
        // one batch save.
        String out = shell.run("insert mscon_contcategorygrp number=G4 name=UnderLeaf parent=100002", "list mscon_contcategorygrp",
                "click billlistap 100001", "click billlistap 100004", "op save");
        assertTrue(out.contains("save failed") && out.contains("请选择非叶子节点再创建节点。"), out);
    }

    @Test
    void aRootGroupIsNotChecked() {
        String out = shell.run("op save");
        assertFalse(out.contains("请选择非叶子节点"), out);
        assertTrue(out.contains("save succeeded"), out);
    }
}
