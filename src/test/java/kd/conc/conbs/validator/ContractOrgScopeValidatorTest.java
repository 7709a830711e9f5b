/*
 * Two submit checks on a contract's org scope. With orgscope B, orgscopeentry needs at least one
 * row that is not cancelled (changetype C) and has an org. A contract pushed from another must
 * have as party A an org within the source's scope. types() seeds the orgs, category and type that
 * both tests use.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractOrgScopeValidatorTest {
    private static final String EMPTY = "适用组织分录不允许为空，请填写“组织编码”。";
    private static final String OUTSIDE = "合同的签署组织不在关联合同的适用组织范围内，请修改。";
    private final ShellScript shell = new ShellScript();

    /** org 100001 and 100002, type 100004 of the contract. */
    private void types() {
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_org number=O2 name=Org2",
                "insert mscon_category number=C1 name=Contract entity=mscon_contract", "insert mscon_type number=T1 name=Purchase category=100003");
    }

    @Test
    void aScopeOfChosenOrgsNeedsLiveRowsWithAnOrg() {
        types();
        // delrow removes the entry's only row, so the scope starts empty.
        shell.run("open mscon_contract", "set billno HT-001", "set conttype 100004", "set patype bos_org", "set parta 100001",
                "set orgscope B", "delrow orgscopeentry 0");
        assertTrue(shell.run("op submit").contains(EMPTY));
        // A row without an org still leaves the scope empty.
        assertTrue(shell.run("addrow orgscopeentry", "op submit").contains(EMPTY));
        // The only row with an org is cancelled, so the scope still counts as empty.
        assertTrue(shell.run("set apporg 100002 0", "set changetype C 0", "op submit").contains(EMPTY));
        assertFalse(shell.run("set changetype B 0", "op submit").contains(EMPTY));
    }

    @Test
    void theSigningOrgMustLieInTheScopeOfTheContractItWasPushedFrom() {
        types();
        shell.run("open mscon_contract", "set billno FRAME-1", "set conttype 100004", "set patype bos_org", "set parta 100001",
                "set selfposition A", "set orgscope A", "op save", "push mscon_contract");
        shell.run("list mscon_contract", "click billlistap 100006");
        String out = shell.run("op submit");
        assertTrue(out.contains("submit succeeded") && !out.contains(OUTSIDE), out);
        // Unsubmit makes the pushed bill editable again, and party A changes to org 100002.
        shell.run("op unsubmit", "open mscon_contract 100006", "set parta 100002");
        out = shell.run("op submit");
        assertTrue(out.contains("submit failed") && out.contains(OUTSIDE), out);
    }
}
