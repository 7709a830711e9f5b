/*
 * Drives a contract through submit in the script shell to check that a renewal must start after
 * its related contract ends. The same draft passes while isrenew is unset. It fails once isrenew
 * is set and the start equals the old end. It passes when there is no end date, and passes again
 * with a later start.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractSubmitValidatorTest {
    private static final String LATE = "必须满足续签合同“起始日期”大于原合同“截止日期”，请修改后重试。";
    private final ShellScript shell = new ShellScript();

    @Test
    void aRenewalMustStartAfterTheRelatedContractEnds() {
        // The ids follow the insert order: 100001 is the org, 100003 the type and 100005 the
        // bd_contract that relatedcont points at. The start 2025-12-31 equals the old contract's
        // end, so it is not after it.
        shell.run("insert bos_org number=O1 name=Org1", "insert mscon_category number=C1 name=Contract entity=mscon_contract",
                "insert mscon_type number=T1 name=Purchase category=100002",
                "insert mscon_contract billno=HT-001 biztimebegin=2025-01-01 biztimeend=2025-12-31",
                "insert bd_contract number=HT-001 name=Old", "open mscon_contract", "set billno HT-002", "set conttype 100003",
                "set patype bos_org", "set parta 100001", "set relatedcont 100005", "set biztimebegin 2025-12-31",
                "set biztimeend 2026-12-31");
        assertFalse(shell.run("op submit").contains(LATE), "not a renewal");
        // The bill is unsubmitted so that it can be changed and submitted again.
        shell.run("op unsubmit");
        String out = shell.run("set isrenew true", "op submit");
        assertTrue(out.contains("submit failed") && out.contains(LATE), out);
        assertTrue(shell.run("set biztimeend null", "op submit").contains("submit succeeded"), "no end date: not checked");
        shell.run("op unsubmit");
        assertTrue(shell.run("set biztimebegin 2026-01-01", "set biztimeend 2026-12-31", "op submit").contains("submit succeeded"));
    }
}
