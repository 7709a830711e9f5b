/*
 * Checks that genamendment refuses a contract while a perform plan made from it is in change. Type
 * 100002 is linked through perform type 100001 to mscon_performplanout, and each plan's srcbillid
 * holds the id of its contract.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractBizChangeValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void aContractIsNotChangedWhileADownstreamPerformPlanIsInChange() {
        shell.run("insert mscon_performtype number=PT1 name=PayPlan performentity=mscon_performplanout",
                "insert mscon_type number=T1 name=Purchase performtype=100001", "insert mscon_type number=T2 name=Lease",
                "insert mscon_contract billno=HT-001 conttype=100002", "insert mscon_contract billno=HT-002 conttype=100002",
                "insert mscon_contract billno=HT-003 conttype=100003",
                "insert mscon_performplanout billno=HT-001 srcbillid=100004 changestatus=A",
                "insert mscon_performplanout billno=HT-002 srcbillid=100005 changestatus=B", "insert bos_user number=U1 name=Alice",
                "list mscon_contract", "click billlistap 100004");
        // HT-001's plan has changestatus A, so amending HT-001 succeeds.
        String out = shell.run("op genamendment", "answer yes");
        assertTrue(out.contains("genamendment succeeded"), out);
        // HT-002's plan has changestatus B, which blocks its amendment.
        out = shell.run("list mscon_contract", "click billlistap 100005", "op genamendment", "answer yes");
        assertTrue(out.contains("genamendment failed") && out.contains("下游履约单处于变更中，不允许变更。"), out);
    }
}
