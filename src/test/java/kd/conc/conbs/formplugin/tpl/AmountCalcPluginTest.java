/*
 * Checks the contract's amount calculation. Each object row derives net, tax and gross from
 * quantity, tax-inclusive price and rate. The header totals are either summed from the rows or
 * typed by hand, and then the tax flag decides which total leads. The tax-rate picker must list
 * only rates in force.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AmountCalcPluginTest {
    private final ShellScript shell = new ShellScript();

    @BeforeEach
    void contract() {
        // Ids follow insert order here: the currency is 100001, V13 is 100004 and V6 is 100005.
        shell.run("insert bd_currency number=CNY name=RMB amtprecision=2 priceprecision=4",
                "insert bos_org number=O1 name=HeadOrg iscompany=true basecurrency=100001",
                "insert bos_user number=U1 name=Alice",
                "insert bd_taxrate number=V13 name=VAT13 taxrate=13 enable=1",
                "insert bd_taxrate number=V6 name=VAT6 taxrate=6 enable=1",
                "open mscon_contract");
    }

    private String run(String... commands) {
        // Output is normalised to \n so the expected blocks can be written with plain newlines on
        // any platform.
        return shell.run(commands).replace(System.lineSeparator(), "\n");
    }

    @Test
    void rowsAreRecalculatedAndSummedIntoTheHeader() {
        String out = run("set istax true", "set isentrysumamt true", "addrow objectentry", "addrow objectentry",
                "set qty 10 0", "set priceandtax 11.3 0", "set taxrateid 100004 0",
                "set qty 3 1", "set taxrateid 100005 1", "set priceandtax 106 1", "show");
        // Row 0 is 10 × 11.3 = 113 gross at 13%, giving 100 net and 13 tax. Row 1 is 3 × 106 = 318
        // at 6%, giving 300 and 18. Summed, that is 400, 31 and 431.
        assertTrue(out.contains("  totalamount = 400.00\n  totaltaxamount = 31.00\n  totalallamount = 431.00\n"), out);
        assertTrue(out.contains("taxrate=13, amount=100.00, taxamount=13.00, amountandtax=113.00"), out);
        assertTrue(out.contains("taxrate=6, amount=300.00, taxamount=18.00, amountandtax=318.00"), out);
        // Row 1 becomes 20 × 106 = 2120 gross at 6%, giving 2000 and 120. Once row 0 is deleted,
        // the header equals row 1 alone.
        out = run("set taxrate 6 0", "set qty 20 1", "delrow objectentry 0", "show");
        assertTrue(out.contains("  totalamount = 2000.00\n  totaltaxamount = 120.00\n  totalallamount = 2120.00\n"), out);
    }

    @Test
    void theTaxRateListOffersTheRatesInForceOnTheBusinessDate() {
        String out = run("insert bd_taxrate number=T13 name=Open enable=1 activedate=2020-01-01",
                "insert bd_taxrate number=T21 name=Current enable=1 activedate=2020-01-01 expdate=2099-01-01",
                "insert bd_taxrate number=T20 name=Future enable=1 activedate=2099-01-01",
                "insert bd_taxrate number=T17 name=Expired enable=1 activedate=2010-01-01 expdate=2019-01-01", "f7 taxrateid");
        // Only T13, with no end date, and T21, ending later, are listed. The future T20, the
        // expired T17 and the two rates inserted without dates are left out.
        assertTrue(out.contains("[f7] taxrateid (bd_taxrate): 2 rows\n  [100006] T13 Open\n  [100007] T21 Current\n"), out);
    }

    @Test
    void headerTotalsTypedByHandFollowTheTaxFlag() {
        // tax included: the gross total leads and a tax above it is refused
        String out = run("set istax true", "set totalallamount 1130", "set totaltaxamount 130", "show totalamount");
        // Gross 1130 less tax 130 gives the net 1000.
        assertTrue(out.contains("[show] totalamount = 1000\n"), out);
        out = run("set totaltaxamount 2000", "show totaltaxamount");
        assertTrue(out.contains("[tip] 税额应小于等于总金额(含税)。\n") && out.contains("[show] totaltaxamount = 130\n"), out);
        out = run("set totalallamount 100", "show totalallamount");
        assertTrue(out.contains("[tip] 税额应小于等于总金额(含税)。\n") && out.contains("[show] totalallamount = 1130\n"), out);
        // tax excluded: the net total leads
        out = run("set istax false", "set totalamount 500", "set totaltaxamount 30", "show totalallamount");
        assertTrue(out.contains("[show] totalallamount = 530\n"), out);
        // summed from the rows, the header is not typed into
        out = run("set isentrysumamt true", "set totalamount 900", "show totalallamount");
        // While the header is summed from rows and there are no rows, the typed net total does not
        // carry into the gross.
        assertTrue(out.contains("[show] totalallamount = 0"), out);
    }
}
