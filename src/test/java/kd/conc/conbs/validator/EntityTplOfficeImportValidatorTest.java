/*
 * Checks imported contracts against the applicable types of their model contract. A row whose type
 * is not in the model's applytypeentry is refused with OUTSIDE and not stored. The other rows are
 * saved with the current user as lastupdateuser.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplOfficeImportValidatorTest {
    private static final String OUTSIDE = "合同类型不在合同范本的适用类型范围内，请检查。";
    private final ShellScript shell = new ShellScript();

    @Test
    void anImportedContractWhoseTypeItsTemplateDoesNotApplyToIsRefusedAndNotStored() {
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice", "insert mscon_type number=T1 name=Purchase",
                "insert mscon_type number=T2 name=Lease", "insert mscon_modelcontract number=M1 name=Model applytypeentry.entrycontype=100003",
                "insert mscon_modelcontract number=M2 name=Empty");
        // Row 1 uses T1 (100003), which M1 lists, and row 2 uses T2, which M1 does not. Row 3 has
        // no model, so nothing is checked. Row 4's model M2 lists no type at all, so even T1 is
        // outside.
        String out = shell.run("import mscon_contract [{'billno':'I-1','conttype':{'number':'T1'},'modelcontract':{'number':'M1'}},"
                + "{'billno':'I-2','conttype':{'number':'T2'},'modelcontract':{'number':'M1'}},{'billno':'I-3','conttype':{'number':'T2'}},"
                + "{'billno':'I-4','conttype':{'number':'T1'},'modelcontract':{'number':'M2'}}]", "query mscon_contract");
        assertTrue(out.contains("row 2 not saved: " + OUTSIDE) && out.contains("row 4 not saved: " + OUTSIDE), out);
        assertTrue(out.contains("mscon_contract: 2 rows") && out.contains("billno=I-1,") && out.contains("billno=I-3,")
                && out.contains("lastupdateuser=[100002] U1 Alice, lastupdatetime="), out);
    }
}
