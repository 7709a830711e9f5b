/*
 * Checks that auditing a contract fails while bd_contract already holds the same number from a
 * different source entity, and that the bill then stays submitted (billstatus B). A record with
 * that number from mscon_contract itself, or a foreign record with another number, does not stop
 * the audit.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractNumberSyncValidatorTest {
    private static final String TAKEN = "“系统服务云>基础资料>主数据>合同”中已存在相同编码，合同编码同步失败。";
    private final ShellScript shell = new ShellScript();

    @Test
    void auditIsRefusedWhenTheNumberStandsInTheMasterDataFromAnotherSource() {
        // The master record takes 100001, so the org, category and type follow as 100002 to
        // 100004.
        shell.run("insert bd_contract number=HT-002 name=Legacy srcbillentity=other_bill",
                "insert bos_org number=O1 name=Org1", "insert mscon_category number=C1 name=Contract entity=mscon_contract",
                "insert mscon_type number=T1 name=Purchase category=100003", "open mscon_contract", "set billno HT-002",
                "set conttype 100004", "set patype bos_org", "set parta 100002", "op save", "op submit");
        String out = shell.run("op audit", "show billstatus");
        assertTrue(out.contains("audit failed") && out.contains(TAKEN) && out.contains("billstatus = B"), out);
    }

    @Test
    void aMasterRecordFromTheContractItselfOrAnotherNumberDoesNotStopTheAudit() {
        // Two master records take 100001 and 100002, which moves the org to 100003 and the type to
        // 100005.
        shell.run("insert bd_contract number=HT-002 name=Own srcbillentity=mscon_contract",
                "insert bd_contract number=HT-009 name=Other srcbillentity=other_bill", "insert bos_org number=O1 name=Org1",
                "insert mscon_category number=C1 name=Contract entity=mscon_contract", "insert mscon_type number=T1 name=Purchase category=100004",
                "open mscon_contract", "set billno HT-002", "set conttype 100005", "set patype bos_org", "set parta 100003", "op save", "op submit");
        String out = shell.run("op audit");
        assertTrue(out.contains("audit succeeded") && !out.contains(TAKEN), out);
    }
}
