/*
 * Checks that a field convert rule can't be saved while another rule has the same convertentity,
 * convertkey and convertfield. Changing only convertfield is enough for the save to pass, which
 * leaves two rules for the submit key.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class FieldConvertEnableValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void enabledRulesAreUniqueOnEntityKeyAndFieldTogether() {
        // R1 is inserted directly, so only the form's R2 goes through the save check.
        shell.run("insert mscon_fieldconvertrule number=R1 name=Rule1 convertentity=mscon_contract convertkey=submit convertfield=billno",
                "open mscon_fieldconvertrule", "set number R2", "set name Rule2", "set convertentity mscon_contract",
                "set convertkey submit", "set convertfield billno");
        String same = shell.run("op save");
        assertTrue(same.contains("同一转换实体、操作标识、转换字段只能存在一条可用数据。"), same);
        String otherField = shell.run("set convertfield org", "op save");
        assertTrue(otherField.contains("save succeeded"), otherField);
        assertTrue(shell.run("query mscon_fieldconvertrule convertkey=submit").contains(": 2 rows"));
    }
}
