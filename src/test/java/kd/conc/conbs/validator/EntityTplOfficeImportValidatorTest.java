package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplOfficeImportValidatorTest {
    private static final String OUTSIDE = "合同类型不在合同范本的适用类型范围内，请检查。";
    private final ShellScript shell = new ShellScript();

    @Test
    void theImportedTypeMustBeOneTheModelContractAppliesTo() {
        shell.run("insert mscon_type number=T1 name=Purchase", "insert mscon_type number=T2 name=Lease",
                "insert mscon_modelcontract number=M0 name=Empty", "open mscon_modelcontract", "set number M1", "set name Model",
                "addrow applytypeentry", "set entrycontype 100001 0", "op save", "open mscon_entitytpl_office", "set billno HT-001");
        assertTrue(shell.run("set conttype 100002", "op importdata").contains("importdata succeeded"), "no model contract");
        assertTrue(shell.run("set modelcontract 100004", "set conttype null", "op importdata").contains("importdata succeeded"));
        assertTrue(shell.run("set conttype 100001", "op importdata").contains("importdata succeeded"));
        assertTrue(shell.run("set conttype 100002", "op importdata").contains(OUTSIDE));
        assertTrue(shell.run("set modelcontract 100003", "set conttype 100001", "op importdata").contains(OUTSIDE));
    }
}
