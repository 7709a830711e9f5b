/*
 * Drives one contract bill through save, submit, audit and sign-finish with the script shell, then
 * checks the bd_contract master record that sign-finish produces. The @BeforeEach seeds an org, a
 * contract category and a contract type. It then leaves a filled contract form open, so each test
 * starts by running operations on that form. The expected ids follow insert order: org 100001,
 * category 100002, type 100003 and contract 100004.
 */
package kd.conc.conbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractNumberSyncOpTest {
    private final ShellScript shell = new ShellScript();

    @BeforeEach
    void aSavedContract() {
        // category=100002 and conttype 100003 point at the rows inserted just before them, and
        // patype bos_org makes parta an org id.
        shell.run("insert bos_org number=O1 name=Org1", "insert mscon_category number=C1 name=Contract entity=mscon_contract",
                "insert mscon_type number=T1 name=Purchase category=100002", "open mscon_contract", "set billno HT-001",
                "set billname \"Supply contract\"", "set org 100001", "set conttype 100003", "set patype bos_org", "set parta 100001");
    }

    @Test
    void signFinishCreatesTheMasterRecordAndUnauditDisablesIt() {
        shell.run("op save", "op submit", "op audit", "op signfinish");
        String created = shell.run("query bd_contract");
        // The record copies number and name from the bill, takes the bill's org as both createorg
        // and org, and points back to the bill through srcbillentity and srcbillid.
        assertTrue(created.contains("1 rows") && created.contains("number=HT-001, name=Supply contract, status=C, createorg=[100001] O1 Org1,"
                + " org=[100001] O1 Org1, ctrlstrategy=5, srcbillentity=mscon_contract, srcbillid=100004"), created);
        // Unaudit keeps the record with status C but turns enable to false.
        assertTrue(shell.run("op unaudit", "query bd_contract").contains("status=C, enable=false"));
        // Auditing and signing again must reuse the single row and enable it again rather than add
        // a second one.
        String again = shell.run("op submit", "op audit", "op signfinish", "query bd_contract");
        assertTrue(again.contains("1 rows") && !again.contains("enable=false"), again);
    }

    @Test
    void aBatchSignFinishCreatesTheRecordOfTheBillThatHasNone() {
        // The first contract ends audited again with its record disabled. The second contract,
        // HT-002, ends audited with no record yet.
        shell.run("op save", "op submit", "op audit", "op signfinish", "op unaudit", "op submit", "op audit", "close",
                "open mscon_contract", "set billno HT-002", "set billname Second", "set org 100001", "set conttype 100003",
                "set patype bos_org", "set parta 100001", "op save", "op submit", "op audit", "close");
        // Selecting both bills runs one sign-finish over the batch. The bill that already has a
        // record keeps it, so the count reaches two only through HT-002.
        String out = shell.run("list mscon_contract", "click billlistap 100004", "click billlistap 100006", "op signfinish",
                "query bd_contract");
        assertTrue(out.contains("bd_contract: 2 rows") && out.contains("number=HT-002, name=Second,") && out.contains("srcbillid=100006"), out);
    }

    @Test
    void anAmendmentIsNotSynced() {
        // conmprop C marks the open bill as an amendment, and sign-finish then creates no master
        // record.
        String out = shell.run("set conmprop C", "op save", "op signfinish", "query bd_contract");
        assertTrue(out.contains("bd_contract: 0 rows"), out);
    }
}
