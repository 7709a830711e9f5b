/*
 * Checks that the extraction scheme form stores the enable condition from its editor, with the
 * description in the field and the expression plus description as JSON in the tag. It also checks
 * that the stored condition comes back into the editor and is dropped when the entity changes.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AiExtractSchemeEditTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theConditionFromTheEditorIsStoredAndGoesWhenTheEntityChanges() {
        shell.run("open mscon_aiextractscheme", "set number E1", "set name Extract", "set entity mscon_contract",
                "click enablecondition", "set expression \"amount > 100\"", "set exprdesc Large", "click btnok", "op save");
        String stored = shell.run("query mscon_aiextractscheme");
        assertTrue(stored.contains("enablecondition=Large, enableconditionjson_tag={\"expression\":\"amount > 100\",\"exprDesc\":\"Large\"}"),
                stored);
        // After reopening, the editor starts with the stored expression, so the tag is read back
        // into it.
        String reopened = shell.run("close", "open mscon_aiextractscheme 100001", "click enablecondition", "show expression");
        assertTrue(reopened.contains("expression = amount > 100"), reopened);
        // Closing the editor and then changing the entity clears both the tag and the description.
        String changed = shell.run("close", "set entity mscon_type", "show enableconditionjson_tag", "show enablecondition");
        assertFalse(changed.contains("Large"), changed);
    }
}
