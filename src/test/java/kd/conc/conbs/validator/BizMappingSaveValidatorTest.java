/*
 * Checks that the business-mapping save accepts dotted bizfieldnumber values. Only the part before
 * the first dot is checked against the entity, and only rows whose element is a text or table
 * element are checked.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class BizMappingSaveValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void onlyThePartBeforeTheFirstDotIsCheckedAndOnlyTextAndTableElements() {
        // orgname is a text element (vartype A). other has no vartype, so its
        // performentry.performamount row falls outside the check.
        shell.run("insert mscon_vardata number=orgname name=组织 vartype=A fieldkind=CON_E",
                "insert mscon_vardata number=other name=其他 fieldkind=CON_E",
                "open mscon_bizmapping", "set number M1", "set name Map", "set entity mscon_contract",
                "addrow entryentity", "set vardata 100001 0", "set bizfieldnumber org.name 0",
                "addrow entryentity", "set vardata 100002 1", "set bizfieldnumber performentry.performamount 1");
        String out = shell.run("op save");
        assertTrue(out.contains("save succeeded"), out);
    }
}
