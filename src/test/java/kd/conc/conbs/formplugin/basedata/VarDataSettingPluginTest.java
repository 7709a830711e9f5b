/*
 * Checks mscon_vardatasetting, which receives leaf elements as leafData and shows one row per
 * element. Each row holds a sequence number, the name, the number, and a display name that
 * defaults to the name. On btnok the form returns the id, name and current displayName of every
 * row, in row order.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class VarDataSettingPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void okReturnsEachElementWithItsEditedDisplayName() {
        // Only row 0's display name is edited.
        String out = shell.run("open mscon_vardatasetting leafData:=[{id:'11',text:'Amount'},{id:'12',text:'Party'}]",
                "show", "set displayname 合同金额 0", "click btnok");
        // Before any edit, row 0's display name equals its text.
        assertTrue(out.contains("0: seq=1, varname=Amount, varnumber=11, displayname=Amount"), out);
        // The edited row returns the new name, and the untouched row returns its default.
        assertTrue(out.contains("[return] [{\"displayName\":\"合同金额\",\"id\":\"11\",\"name\":\"Amount\"},"
                + "{\"displayName\":\"Party\",\"id\":\"12\",\"name\":\"Party\"}]"), out);
    }

    @Test
    void withoutElementsPassedInOkReturnsAnEmptyList() {
        // Without leafData the grid has zero rows and btnok returns an empty list rather than
        // nothing.
        String out = shell.run("open mscon_vardatasetting", "show", "click btnok");
        assertTrue(out.contains("entryentity: 0 rows") && out.contains("[return] []"), out);
    }
}
