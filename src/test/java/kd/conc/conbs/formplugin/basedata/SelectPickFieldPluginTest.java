/*
 * Exercises mscon_selectpickfield, which receives every candidate field plus the numbers to
 * pre-check as JSON parameters. On btnok it returns the checked fields as name/number objects, and
 * it closes with no return data when nothing ends up checked.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class SelectPickFieldPluginTest {
    /**
     * Three candidate fields, each given by a number and a display name.
     */
    private static final String FIELDS = "\"allFields:=[{'pickfieldnumber':'partya','pickfieldname':'甲方'},"
            + "{'pickfieldnumber':'partyb','pickfieldname':'乙方'},{'pickfieldnumber':'amount','pickfieldname':'合同金额'}]\"";
    private final ShellScript shell = new ShellScript();

    @Test
    void okReturnsThePreCheckedAndTheCheckedFields() {
        String out = shell.run("open mscon_selectpickfield " + FIELDS + " \"selectedFields:=['partya']\"",
                "click pickfieldtree amount", "click btnok");
        // Order matters: the pre-checked partya comes before the clicked amount, and each object
        // lists pickfieldname before pickfieldnumber.
        assertTrue(out.contains("[return] [{\"pickfieldname\":\"甲方\",\"pickfieldnumber\":\"partya\"},"
                + "{\"pickfieldname\":\"合同金额\",\"pickfieldnumber\":\"amount\"}]"), out);
    }

    @Test
    void nothingCheckedOrNoFieldsPassedClosesWithoutReturnData() {
        // Clicking partya unchecks the only pre-checked field. The second open passes no fields at
        // all. Both confirmations must close the form without producing any [return].
        String out = shell.run("open mscon_selectpickfield " + FIELDS + " \"selectedFields:=['partya']\"",
                "click pickfieldtree partya", "click btnok", "open mscon_selectpickfield", "click btnok");
        assertFalse(out.contains("[return]"), out);
        assertTrue(out.contains("[form] mscon_selectpickfield closed"), out);
    }
}
