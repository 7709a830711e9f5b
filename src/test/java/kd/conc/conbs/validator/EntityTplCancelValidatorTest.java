/*
 * Checks which contracts the list's bizcancel may void. Each run selects rows on the list, starts
 * bizcancel, fills description_cancle and confirms with btnok. A refused run reports bizcancel
 * failed with a message for each reason found.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplCancelValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void draftsApprovedAndIdlePreApprovalsMayBeCancelledTheRestNot() {
        // Review tasks count only when their source entity is mscon_contract. Contract 100002 has
        // one with reviewstatus B and 100005 one with A. The A task of other_bill also names
        // 100002, yet 100002 is voided in the first run.
        shell.run("insert mscon_contract billno=HT-001 contstatus=1739036353116520448",
                "insert mscon_contract billno=HT-002 contstatus=1739036356589403136",
                "insert mscon_contract billno=HT-003 contstatus=1739036356606181376",
                "insert mscon_contract billno=HT-004", "insert mscon_contract billno=HT-005 contstatus=1739036356589403136",
                "insert mscon_contract billno=HT-006 contstatus=1739036353116520448 changestatus=B",
                "insert mscon_contract billno=HT-007 contstatus=1748676337922600960",
                "insert mscon_reviewtask reviewsourceentity=mscon_contract reviewsourceid=100002 reviewstatus=B",
                "insert mscon_reviewtask reviewsourceentity=mscon_contract reviewsourceid=100005 reviewstatus=A",
                "insert mscon_reviewtask reviewsourceentity=other_bill reviewsourceid=100002 reviewstatus=A", "list mscon_contract");
        String out = shell.run("click billlistap 100001", "click billlistap 100002", "click billlistap 100003", "click billlistap 100004",
                "op bizcancel", "set description_cancle \"duplicate bill\"", "click btnok");
        assertTrue(out.contains("bizcancel succeeded"), out);
        // The second run adds 100005 (an A review task), 100006 (changestatus B) and 100007 (a
        // contstatus not used in the first run). Together they give the three messages checked
        // below.
        out = shell.run("click billlistap 100001", "click billlistap 100002", "click billlistap 100003", "click billlistap 100004",
                "click billlistap 100005", "click billlistap 100006", "click billlistap 100007", "op bizcancel",
                "set description_cancle \"duplicate bill\"", "click btnok");
        assertTrue(out.contains("bizcancel failed") && out.contains("存在预审中的预审任务，不允许作废。")
                && out.contains("变更状态为“变更中”，不允许作废。") && out.contains("合同状态为“Closed”，不允许作废。"), out);
    }
}
