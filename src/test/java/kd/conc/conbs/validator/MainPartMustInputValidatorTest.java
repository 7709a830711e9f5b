/*
 * Checks the party rules of contract submit. At least one party must be an organisation.
 * mainpartamount decides whether the third-party fields (pctype, partc) and the fourth-party
 * fields (pdtype, partd) are required.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class MainPartMustInputValidatorTest {
    private static final String ORG = "主体信息中至少选择一个签署组织，请修改。";
    private final ShellScript shell = new ShellScript();

    @Test
    void theThirdAndFourthPartiesAreRequiredByTheNumberOfPartiesAndOnePartyMustBeAnOrg() {
        shell.run("insert bos_org number=O1 name=Org1", "insert bd_supplier number=S1 name=Supplier",
                "insert mscon_category number=C1 name=Contract entity=mscon_contract", "insert mscon_type number=T1 name=Purchase category=100003",
                "open mscon_contract", "set billno HT-001", "set conttype 100004", "set patype bd_supplier", "set parta 100002");
        // With party A a supplier and no party count set, only the organisation message appears
        // and no third-party field is asked for.
        String out = shell.run("op submit");
        assertTrue(out.contains(ORG) && !out.contains("pctype"), out);
        out = shell.run("set mainpartamount 2", "op submit");
        assertTrue(out.contains("请填写“pctype”。") && out.contains("请填写“partc”。") && !out.contains("请填写“pdtype”") && !out.contains(ORG), out);
        // A count of 3 also asks for the fourth party, and making party C the org 100001 leaves
        // the third party complete.
        out = shell.run("set mainpartamount 3", "set pctype bos_org", "set partc 100001", "op submit");
        assertTrue(out.contains("请填写“pdtype”。") && out.contains("请填写“partd”。") && !out.contains("请填写“partc”"), out);
        out = shell.run("set pdtype bd_supplier", "set partd 100002", "op submit");
        assertFalse(out.contains("请填写") || out.contains(ORG), out);
    }
}
