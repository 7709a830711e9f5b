/*
 * Tests the element editor mscon_vardata. Saving stores the default value in a JSON tag that is
 * read back on open, and combo options persist as entry rows. Switching away from the combo type
 * resets the options, an element referenced by mscon_type locks its key fields, and choosing a
 * base data entity sets basedatatype. Records saved in one run are reopened by id in a later run
 * of the same shell, where the first created record is 100001.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class VarDataEditPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theDefaultIsStoredInTheTagOnSaveAndShownAgainOnOpen() {
        // The default text and the maximum length are entered before op save, so both have to
        // survive the save.
        shell.run("open mscon_vardata", "set number txt", "set name Text", "set fieldkind DEF_F", "set fieldtype TEXT",
                "set defaulttext hello", "set maxlength 8", "op save", "close");
        // The stored record carries the default inside JSON as "text":"hello".
        assertTrue(shell.run("query mscon_vardata").contains("\"text\":\"hello\""));
        // Reopening record 100001 must restore both values to their screen fields.
        String out = shell.run("open mscon_vardata 100001", "show defaulttext", "show maxlength");
        assertTrue(out.contains("defaulttext = hello") && out.contains("maxlength = 8"), out);
    }

    @Test
    void comboOptionsComeBackAsRowsWithOneDefault() {
        // Both option rows are marked as the default before saving.
        shell.run("open mscon_vardata", "set number cmb", "set name Combo", "set fieldkind DEF_F", "set fieldtype COMBO",
                "addrow entryentity", "set combokey k1 0", "set isdefault true 0",
                "addrow entryentity", "set combokey k2 1", "set isdefault true 1", "op save", "close");
        String out = shell.run("open mscon_vardata 100001", "show");
        assertTrue(out.contains("entryentity: 2 rows"), out);
        // The first row's line ends right after its key with no isdefault=true. Of the two rows
        // marked, only the later one keeps the default. Either newline style is accepted.
        assertTrue(out.contains("combokey=k1\n") || out.contains("combokey=k1" + System.lineSeparator()), out);
        assertTrue(out.contains("combokey=k2, isdefault=true"), out);
    }

    @Test
    void leavingTheComboTypeResetsTheOptionsToOneBlankRow() {
        // Two option rows are added under COMBO, then the type is switched to TEXT.
        String out = shell.run("open mscon_vardata", "set fieldtype COMBO", "addrow entryentity", "set combokey k1 0",
                "addrow entryentity", "set fieldtype TEXT", "show");
        // Exactly one row remains, and the key k1 is gone.
        assertTrue(out.contains("entryentity: 1 rows") && !out.contains("combokey=k1"), out);
    }

    @Test
    void anElementThatATypeUsesKeepsItsKeyFieldsLocked() {
        shell.run("open mscon_vardata", "set number cmb", "set name Combo", "set fieldkind DEF_F", "set fieldtype COMBO",
                "addrow entryentity", "set combokey k1 0", "op save", "close");
        // While no type refers to the element, its number stays editable.
        String unused = shell.run("open mscon_vardata 100001", "show number");
        assertTrue(!unused.contains("(disabled)"), unused);
        // The editor is closed before the type is inserted. The next step opens that type as
        // 100003.
        shell.run("close", "insert mscon_type number=T1 name=Type1");
        // The type's entry row points at the element by its id through varnumber.
        shell.run("open mscon_type 100003", "addrow dynamicentryentity", "set varnumber 100001 0", "op save", "close");
        String out = shell.run("open mscon_vardata 100001", "show number", "show");
        // Once a type uses the element, the number is disabled and the option row is locked. Both
        // output forms of the row are accepted.
        assertTrue(out.contains("number = cmb (disabled)"), out);
        assertTrue(out.contains("combokey=k1, isdefault=false (locked)") || out.contains("combokey=k1 (locked)"), out);
    }

    @Test
    void choosingAnEntityMakesItTheOnlyBaseDataType() {
        // The entity is set and then cleared, and basedatatype is shown after each step.
        String out = shell.run("open mscon_vardata", "set fieldtype BASEDATA", "set basedataentity mscon_contcategorygrp",
                "show basedatatype", "set basedataentity null", "show basedatatype");
        assertTrue(out.contains("basedatatype = mscon_contcategorygrp"), out);
        // Clearing the entity leaves basedatatype empty. Either newline style is accepted.
        assertTrue(out.contains("basedatatype = " + System.lineSeparator()) || out.contains("basedatatype = \n"), out);
    }
}
