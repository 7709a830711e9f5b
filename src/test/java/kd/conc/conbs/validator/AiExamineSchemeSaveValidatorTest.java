/*
 * Checks that saving an examine scheme refuses an examine item that appears on more than one
 * examineentry row. The message names the clashing rows as 1-based numbers, and a row with no item
 * is not counted.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AiExamineSchemeSaveValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void anExamineItemMayBeOnOneRowOnly() {
        shell.run("insert mscon_examineitems number=I1 name=One", "insert mscon_examineitems number=I2 name=Two",
                "open mscon_aiexaminescheme", "set number S1", "set name Scheme");
        shell.run("addrow examineentry", "set examineitem 100001 0", "addrow examineentry", "set examineitem 100002 1",
                "addrow examineentry", "set examineitem 100001 2");
        String twice = shell.run("op save");
        // Rows 0 and 2 share item 100001, which the message reports as rows 1 and 3.
        assertTrue(twice.contains("save failed") && twice.contains("第1行与第3行examineitem重复，请修改。"), twice);
        // Row 0 now holds 100002, the same item as row 1.
        assertTrue(shell.run("set examineitem 100002 0", "op save").contains("第1行与第2行"));
        // Emptying row 1 leaves 100002 and 100001, which are distinct, so the save goes through.
        assertTrue(shell.run("set examineitem null 1", "op save").contains("save succeeded"));
    }
}
