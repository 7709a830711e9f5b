/*
 * Checks genamendment. From one selected audited contract it asks for confirmation, then creates
 * and opens an amendment: conmprop C, number suffixed _1, amdsourcebillid pointing at the source.
 * The amendment copies the type, perform rows and org rows, each keeping the id of the source row
 * it came from. The source is marked changestatus B. Selecting two rows brings a tip instead, with
 * no prompt and no amendment.
 */
package kd.conc.conbs.opplugin.amendment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class GenAmendmentOpTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void genamendmentCreatesTheAgreementWithTheContractsPropertiesAndRowsAndOpensIt() {
        String made = Amendments.contract(shell);
        assertTrue(made.contains("[operation] submit succeeded") && made.contains("[operation] audit succeeded"), made);
        String out = Amendments.lines(Amendments.generate(shell) + shell.run("show", "query mscon_contract id=100004"));
        // The confirm text must appear, because generate answers it with yes.
        assertTrue(out.contains("[confirm] 请确认是否生成补充协议？"), out);
        assertTrue(out.contains("[operation] genamendment succeeded\n") && out.contains("[form] mscon_contract opened from mscon_contract"), out);
        assertTrue(out.contains("billno = HT001_1") && out.contains("conmprop = C") && out.contains("amdsourcebillid = 100004")
                && out.contains("conttype = [100003] T1 Type1") && out.contains("contstatus = [1739036353116520448] DT-001"), out);
        // Copied rows take new ids, 100010 and 100011, and point back through amdperentrysrcid to
        // 100006 and 100007.
        assertTrue(out.contains("0: id=100010, seq=1, performrate=60.00, performamount=600, description=first, perentrychangetype=B, amdperentrysrcid=100006"), out);
        assertTrue(out.contains("1: id=100011, seq=2, performrate=40, performamount=400, description=second, perentrychangetype=B, amdperentrysrcid=100007"), out);
        // The copied org row keeps the source org row 100005 in amdorgentrysrcid.
        assertTrue(out.contains("apporg=[100001] O1 Org1, changetype=B, amdorgentrysrcid=100005"), out);
        // The source stays audited (billstatus C), while changestatus B marks it as under change.
        assertTrue(out.contains("id=100004, billno=HT001, billstatus=C") && out.contains("changestatus=B"), out);
    }

    @Test
    void severalRowsAreRefusedWithoutAsking() {
        // With only an org and a user inserted first, the two bare contracts take 100003 and
        // 100004.
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice",
                "open mscon_contract", "set billno HT009", "op save", "op submit", "op audit", "close",
                "open mscon_contract", "set billno HT010", "op save", "op submit", "op audit", "close");
        String out = Amendments.lines(shell.run("list mscon_contract", "click billlistap 100003", "click billlistap 100004",
                "op genamendment", "query mscon_contract conmprop=C"));
        // The selection check comes before the confirm, so no prompt appears.
        assertTrue(out.contains("[tip] 请选择一行数据。") && !out.contains("[confirm]") && !out.contains("genamendment succeeded"), out);
        // No conmprop C row means no amendment was created.
        assertTrue(out.contains("[query] mscon_contract: 0 rows"), out);
    }
}
