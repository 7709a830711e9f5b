/*
 * Checks the business-mapping settings dialog by scripting the form through a shared ShellScript,
 * which keeps the open form and its rows between run calls, so the second run continues on the
 * rows the first one built. Each dialog round trip writes a row's settings_tag JSON from the field
 * type of that row's bizfieldnumber, and only the format matching that type is kept.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class BizMappingSettingPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theChosenFormatComesBackIntoTheRowOnlyForItsFieldType() {
        // Rows 0, 1 and 2 hold a date, an amount and a text field of mscon_contract, so each later
        // dialog call meets a different field type.
        shell.run("open mscon_bizmapping", "set entity mscon_contract", "set bizfieldnumber biztime 0",
                "addrow entryentity", "set bizfieldnumber totalamount 1",
                "addrow entryentity", "set bizfieldnumber partaname 2");
        String out = shell.run("click entryentity 0", "click settingflex", "show fieldtype", "set dateformat yyyy年MM月dd日", "close",
                "click entryentity 1", "click settingflex", "set amountformat 0.00", "close",
                "click entryentity 2", "click settingflex", "set dateformat yyyy-MM-dd", "close", "show");
        assertTrue(out.contains("[show] fieldtype = DateTimeProp"), out);
        assertTrue(out.contains("bizfieldnumber=biztime, settings_tag={\"fieldType\":\"DateTimeProp\",\"dateformat\":\"yyyy年MM月dd日\"}"), out);
        assertTrue(out.contains("bizfieldnumber=totalamount, settings_tag={\"fieldType\":\"AmountProp\",\"amountformat\":\"0.00\"}"), out);
        // Row 2 was given a date format too, but its field type comes back empty, so the tag keeps
        // no format at all.
        assertTrue(out.contains("bizfieldnumber=partaname, settings_tag={\"fieldType\":\"\"}"), out);
        // reopened, the row's saved format is shown; for another field type it is not restored
        assertTrue(shell.run("click entryentity 0", "click settingflex", "show dateformat", "close").contains("[show] dateformat = yyyy年MM月dd日"));
        // Row 0 is switched to another field while its tag still holds the date format, so
        // reopening the dialog must leave both format boxes blank.
        String other = shell.run("set bizfieldnumber signamount 0", "click entryentity 0", "click settingflex", "show amountformat", "show dateformat");
        assertTrue(other.contains("[show] amountformat = " + System.lineSeparator())
                && other.contains("[show] dateformat = " + System.lineSeparator()), other);
    }
}
