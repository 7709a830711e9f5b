/*
 * Checks the template-driven must-input rules of save and submit, which are fed in as dyn_var,
 * dynfield_mustinput_list and dynconp_mustinput_list operation options. Save lists every required
 * dynamic field left empty and each component tip, while submit reports only the component tips.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractTplSaveValidatorTest {
    /**
     * Two required fields and one optional one. The message uses fieldShowName when it is given
     * (SignedAmt) and fieldName otherwise (Remark).
     */
    private static final String FIELDS = "dynfield_mustinput_list=[{'fieldKey':'comment','fieldName':'Remark','mustInput':true,'fieldType':'TEXT'},"
            + "{'fieldKey':'signamount','fieldName':'Signed','fieldShowName':'SignedAmt','mustInput':true,'fieldType':'DECIMAL'},"
            + "{'fieldKey':'billname','fieldName':'Name','mustInput':false,'fieldType':'TEXT'}]";
    private final ShellScript shell = new ShellScript();

    @Test
    void saveNeedsTheRequiredDynamicFieldsAndTheComponentTipsOnlyWhereTheFormHasDynamicFields() {
        shell.run("open mscon_contract", "set billno HT-001");
        String out = shell.run("op save dyn_var=true " + FIELDS);
        assertTrue(out.contains("save failed") && out.contains("请按要求填写“Remark”、“SignedAmt”。"), out);
        // A decimal of 0 still counts as not filled in, so only SignedAmt stays in the message.
        out = shell.run("set comment hello", "set signamount 0", "op save dyn_var=true " + FIELDS);
        assertTrue(out.contains("请按要求填写“SignedAmt”。"), out);
        assertTrue(shell.run("set signamount 5", "op save dyn_var=true " + FIELDS).contains("save succeeded"));
        out = shell.run("op save dyn_var=true dynconp_mustinput_list=['“Clause”']");
        assertTrue(out.contains("请按要求填写“Clause”。"), out);
        // Without dyn_var=true the component tip list is not checked, so the same tip that failed
        // above now lets the save through.
        assertTrue(shell.run("op save dynconp_mustinput_list=['“Clause”'] " + FIELDS.replace("hello", "")).contains("save succeeded"));
    }

    @Test
    void submitChecksOnlyTheComponentTips() {
        shell.run("open mscon_contract", "set billno HT-001");
        String out = shell.run("op submit dyn_var=true dynconp_mustinput_list=['“Clause”'] " + FIELDS);
        assertTrue(out.contains("请按要求填写“Clause”。") && !out.contains("请按要求填写“Remark”"), out);
    }
}
