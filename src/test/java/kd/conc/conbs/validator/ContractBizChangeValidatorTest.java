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
                "insert mscon_performplanout billno=HT-002 srcbillid=100005 changestatus=B",
                "list mscon_contract", "click billlistap 100004", "click billlistap 100006");
        assertTrue(shell.run("op genamendment").contains("genamendment succeeded"));
        String out = shell.run("click billlistap 100005", "op genamendment");
        assertTrue(out.contains("genamendment failed") && out.contains("下游履约单处于变更中，不允许变更。"), out);
    }
}
