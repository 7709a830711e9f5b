package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplFormPluginTest {
    private final ShellScript shell = new ShellScript();

    @BeforeEach
    void masterData() {
        shell.run("insert bd_currency number=CNY name=RMB amtprecision=2 priceprecision=4",
                "insert bos_org number=O1 name=HeadOrg iscompany=true basecurrency=100001",
                "insert bos_org number=D1 name=SalesDept parent=100002",
                "insert bos_user number=U1 name=Alice dpt=100003 permorgs=100002,100003",
                "insert bd_taxrate number=V13 name=VAT13 taxrate=13 enable=1",
                "insert bd_taxrate number=V6 name=VAT6 taxrate=6 enable=1",
                "insert bd_settlementtype number=JS01 name=Transfer isdefault=true enable=1",
                "insert mscon_status id=1739036353116520448 number=DT-001 name=Drafting");
    }

    private static String lines(String out) {
        return out.replace(System.lineSeparator(), "\n");
    }

    @Test
    void aNewContractGetsItsDefaultsAndTheAmountsFollowTaxAndRate() {
        String out = lines(shell.run("open mscon_contract", "show"));
        assertTrue(out.contains("  org = [100002] O1 HeadOrg\n  user = [100004] U1 Alice\n  dept = [100003] D1 SalesDept\n"), out);
        assertTrue(out.contains("settletype = [100007] JS01 Transfer") && out.contains("settlecurrency = [100001] CNY RMB"), out);
        out = lines(shell.run("set istax true", "set ispayrate true", "set taxrateid 100005", "addrow performentry",
                "addrow performentry", "set performrate 60 0", "set performrate 40 1", "set signallamount 2260", "show"));
        assertTrue(out.contains("  signamount = 2000.00\n  signtaxamount = 260.00\n  signallamount = 2260\n"), out);
        assertTrue(out.contains("0: seq=1, performrate=60, performamount=1356.00\n    1: seq=2, performrate=40, performamount=904.00"), out);
        out = lines(shell.run("set taxrate 6", "set istax false", "set signamount 1000", "show"));
        assertTrue(out.contains("  signamount = 1000\n  signtaxamount = 60.00\n  signallamount = 1060.00\n"), out);
        assertTrue(out.contains("performamount=636.00") && out.contains("performamount=424.00"), out);
    }

    @Test
    void aNegativeAmountIsRefusedOutsideASupplementaryAgreement() {
        String out = shell.run("open mscon_contract", "set signamount 1000", "set signamount -5", "show signamount");
        assertTrue(out.contains("[tip] conmprop为“”时，才能录入负数。") && out.contains("[show] signamount = 1000"), out);
    }

    @Test
    void thePartiesFollowTheCountThePositionAndThePermissions() {
        shell.run("insert bos_org number=O2 name=OtherOrg", "insert mscon_counterpart number=CP1 name=PartnerCo status=C enable=true",
                "insert mscon_type number=T1 name=SalesType paydirect=REC", "open mscon_contract", "set conttype 100010");
        String out = lines(shell.run("show patype", "set mainpartamount 3", "set pbtype mscon_counterpart", "set pctype bos_org",
                "f7 parta", "f7 partb", "set partb 100009", "show partbname"));
        assertTrue(out.contains("[show] patype = bos_org\n  items: bos_org=bos_org, bd_customer=bd_customer, mscon_counterpart="), out);
        assertTrue(out.contains("[f7] parta (bos_org): 2 rows\n  [100002] O1 HeadOrg\n  [100003] D1 SalesDept\n"), out);
        assertTrue(out.contains("[f7] partb (mscon_counterpart): 1 rows\n  [100009] CP1 PartnerCo\n"), out);
        assertTrue(out.contains("[show] partbname = PartnerCo"), out);
        out = lines(shell.run("set mainpartamount 1", "show pctype", "set selfposition D", "show"));
        assertTrue(out.contains("[show] pctype = \n") && out.contains("  selfposition = D\n  mainpartamount = 3\n"), out);
        assertTrue(out.contains("  pdtype = bos_org\n"), out);
    }
}
