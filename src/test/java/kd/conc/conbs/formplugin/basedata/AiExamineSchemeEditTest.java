/*
 * Checks the examine scheme form. The enable condition from its editor is stored as a description
 * plus a JSON tag; it needs a chosen entity and goes when the entity changes or the description is
 * cleared. Choosing an examine item copies its rule, search rules and keyword into the row, and
 * the copied search rules are cut to the field's length. The item helper saves items through their
 * own form, so each test selects a stored item.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AiExamineSchemeEditTest {
    /**
     * The tag the editor's expression and description produce, with the fields in the stored
     * order.
     */
    private static final String JSON = "{\"expression\":\"billstatus = 'C'\",\"exprDesc\":\"Audited\"}";
    private final ShellScript shell = new ShellScript();

    @Test
    void theConditionFromTheEditorIsStoredWithItsDescription() {
        // The expression and description are set in the condition editor and sent back with btnok.
        shell.run("open mscon_aiexaminescheme", "set number S1", "set name Scheme", "set entity mscon_contract",
                "click enablecondition", "set expression \"billstatus = 'C'\"", "set exprdesc Audited", "click btnok", "op save");
        String out = shell.run("query mscon_aiexaminescheme");
        // The description goes into the visible field and the whole condition into the tag.
        assertTrue(out.contains("enablecondition=Audited") && out.contains("enableconditionjson_tag=" + JSON), out);
    }

    @Test
    void theConditionNeedsAnEntityAndGoesWhenTheEntityChangesOrItsDescriptionIsCleared() {
        // Without an entity only the tip shows and the editor is not opened.
        String none = shell.run("open mscon_aiexaminescheme", "click enablecondition");
        assertTrue(none.contains("[tip] 请先选择") && !none.contains("mscon_enablecondition opened"), none);
        shell.run("set entity mscon_contract", "click enablecondition", "set exprdesc Audited", "click btnok");
        // Changing the entity empties both the description and the tag.
        String changed = shell.run("set entity mscon_type", "show enablecondition", "show enableconditionjson_tag");
        assertTrue(changed.contains("enablecondition = \n") || changed.contains("enablecondition = " + System.lineSeparator()), changed);
        assertFalse(changed.contains("exprDesc"), changed);
        shell.run("click enablecondition", "set exprdesc Audited", "click btnok");
        // Clearing the description alone also clears the tag.
        String cleared = shell.run("set enablecondition null", "show enableconditionjson_tag");
        assertFalse(cleared.contains("exprDesc"), cleared);
    }

    @Test
    void choosingAnExamineItemFillsTheRowAndClearingItEmptiesTheRow() {
        item(shell, "\"Check the penalty\"", "rule1", "rule2");
        // The row gets the item's rule, its search rules as a JSON array and its keyword.
        String out = shell.run("open mscon_aiexaminescheme", "addrow examineentry", "set examineitem 100001 0", "show");
        assertTrue(out.contains("examinerule=Check the penalty, searchrule=[\"rule1\",\"rule2\"], keyword=penalty"), out);
        // Clearing the item empties every copied field, leaving only seq.
        String cleared = shell.run("set examineitem null 0", "show");
        assertTrue(cleared.contains("0: seq=1" + System.lineSeparator()) || cleared.contains("0: seq=1\n"), cleared);
    }

    @Test
    void searchRulesStopAtTheFirstThatWouldPassTheFieldsLength() {
        // The rules are an empty row, 200 a's, 100 b's and 10 c's. The empty row adds nothing. The
        // array with the a's fits, but adding the b's would pass the field's length, so the list
        // stops there and the c's are left out although they would fit.
        item(shell, "Rule", "", "a".repeat(200), "b".repeat(100), "c".repeat(10));
        String out = shell.run("open mscon_aiexaminescheme", "addrow examineentry", "set examineitem 100001 0", "show");
        assertTrue(out.contains("searchrule=[\"" + "a".repeat(200) + "\"], keyword"), out);
        ShellScript other = new ShellScript();
        // A single 256-character rule is already too long, so no searchrule is written at all.
        item(other, "Rule", "d".repeat(256));
        String none = other.run("open mscon_aiexaminescheme", "addrow examineentry", "set examineitem 100001 0", "show");
        assertTrue(none.contains("examinerule=Rule, keyword=penalty"), none);
    }

    /** An examine item with its keyword, rule and search rules, saved from its form. */
    private static void item(ShellScript shell, String rule, String... searchRules) {
        // The tests then select this item as 100001.
        List<String> commands = new ArrayList<>(List.of("open mscon_examineitems", "set number I", "set name Item",
                "set keyword penalty", "set examinerule " + rule));
        for (int i = 0; i < searchRules.length; i++) {
            commands.add("addrow searchruleentity");
            // An empty rule still adds its row but sets no text; the index i points at the row
            // just added, since exactly one row is added per rule.
            if (!searchRules[i].isEmpty()) {
                commands.add("set searchrule " + searchRules[i] + " " + i);
            }
        }
        commands.add("op save");
        commands.add("close");
        shell.run(commands.toArray(new String[0]));
    }
}
