/*
 * Checks that unauditing audited perform plans from the list skips a plan that has a downstream
 * bill. PP-001, which had a bd_contract pushed from it, stays at C, while PP-002 goes back to A.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ExistPushedValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void aPerformPlanWithADownstreamBillIsNotUnaudited() {
        shell.run("insert mscon_performplanout billno=PP-001 billstatus=C", "insert mscon_performplanout billno=PP-002 billstatus=C",
                "open mscon_performplanout 100001", "push bd_contract", "list mscon_performplanout", "click billlistap 100001",
                "click billlistap 100002");
        String out = shell.run("op unaudit", "query mscon_performplanout");
        assertTrue(out.contains("存在下游单据，不允许反审核。") && out.contains("billno=PP-001, billstatus=C")
                && out.contains("billno=PP-002, billstatus=A"), out);
    }
}
