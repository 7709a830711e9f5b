/*
 * Checks the limit on how many element groups the table elements (vartype B) of an extract scheme
 * may come from. Five groups pass, with all ungrouped table elements together counting as one
 * group, and a sixth group is refused. Text elements (vartype A) do not count toward the limit.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AiExtractSchemeTableVarSaveValidatorTest {
    private static final String REFUSED = "提取配置分录中，类型等于表格的要素.要素分类不允许超过5个，请修改后重试。";
    private final ShellScript shell = new ShellScript();

    @Test
    void tableElementsMayComeFromFiveGroupsAtMostWithoutAGroupCountingAsOne() {
        shell.run("open mscon_aiextractscheme", "set number E1", "set name Extract");
        // The loop makes groups 100001 to 100004 and puts one table element of each on rows 0 to
        // 3.
        for (int g = 1; g <= 4; g++) {
            // groups 100001.. and table elements of each group 100101..
            shell.run("insert mscon_vardatagroup id=10000" + g + " number=G" + g, "insert mscon_vardata id=10010" + g
                    + " number=t" + g + " vartype=B group=10000" + g, "addrow extractentry", "set contractvardata 10010" + g + " " + (g - 1));
        }
        // Two ungrouped table elements on rows 4 and 5 count as a single fifth group, so the save
        // passes.
        shell.run("insert mscon_vardata id=100201 number=n1 vartype=B", "insert mscon_vardata id=100202 number=n2 vartype=B",
                "addrow extractentry", "set contractvardata 100201 4", "addrow extractentry", "set contractvardata 100202 5");
        String five = shell.run("op save");
        assertTrue(five.contains("save succeeded") && !five.contains(REFUSED), five);
        // Group 100005 holds only a text element, so the count stays at five.
        shell.run("insert mscon_vardatagroup id=100005 number=G5", "insert mscon_vardata id=100301 number=x1 vartype=A group=100005",
                "addrow extractentry", "set contractvardata 100301 6");
        assertFalse(shell.run("op save").contains(REFUSED));
        // A table element in group 100005 brings the count to six, and the save is refused.
        String six = shell.run("insert mscon_vardata id=100302 number=t5 vartype=B group=100005", "addrow extractentry",
                "set contractvardata 100302 7", "op save");
        assertTrue(six.contains("save failed") && six.contains(REFUSED), six);
    }
}
