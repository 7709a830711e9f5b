/*
 * Checks which downstream bills block unauditing a contract. Pay and receive perform plans pushed
 * from it do not, so the bill returns to status A. A contract pushed from it does, leaving it at C
 * with PUSHED reported.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractUnauditValidatorTest {
    private static final String PUSHED = "存在下游单据，不允许反审核。";
    private final ShellScript shell = new ShellScript();

    @Test
    void perfomPlansDoNotStopTheUnauditOtherDownstreamBillsDo() {
        shell.run("insert bos_org number=O1 name=Org1", "insert mscon_category number=C1 name=Contract entity=mscon_contract",
                "insert mscon_type number=T1 name=Purchase category=100002",
                "open mscon_contract", "set billno HT-001", "set conttype 100003", "set patype bos_org", "set parta 100001",
                "op save", "op submit", "op audit", "push mscon_performplanout", "push mscon_performplanin");
        assertTrue(shell.run("op unaudit", "show billstatus").contains("billstatus = A"));
        // The second round submits and audits the same contract again before pushing a contract
        // downstream from it.
        String out = shell.run("op submit", "op audit", "push mscon_contract", "op unaudit", "show billstatus");
        assertTrue(out.contains(PUSHED) && out.contains("billstatus = C"), out);
    }
}
