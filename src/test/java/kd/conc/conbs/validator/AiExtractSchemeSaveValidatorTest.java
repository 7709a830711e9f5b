/*
 * Checks that an extract scheme cannot be saved with the same contract element on two extractentry
 * rows. The message names the rows 1-based, and switching one row to a different element lets the
 * save through.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AiExtractSchemeSaveValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void anElementMayBeOnOneRowOnly() {
        shell.run("insert mscon_vardata number=a1 name=A1 vartype=A", "insert mscon_vardata number=a2 name=A2 vartype=A",
                "open mscon_aiextractscheme", "set number E1", "set name Extract", "addrow extractentry", "set contractvardata 100001 0",
                "addrow extractentry", "set contractvardata 100001 1");
        String twice = shell.run("op save");
        // Rows 0 and 1 both hold element 100001, which the message reports as rows 1 and 2.
        assertTrue(twice.contains("save failed") && twice.contains("第1行与第2行contractvardata重复，请修改。"), twice);
        assertTrue(shell.run("set contractvardata 100002 1", "op save").contains("save succeeded"));
    }
}
