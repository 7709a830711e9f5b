/*
 * Checks how the perform entry of a taxed contract keeps amounts and rates in step with the total.
 * Amounts give rates, rates give rounded amounts, and in both directions the rounding tail lands
 * on the last row. Each test starts from a new contract with three empty perform rows and a
 * currency with amount precision 2.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class PerformAmountPluginTest {
    private final ShellScript shell = new ShellScript();

    @BeforeEach
    void contract() {
        // each perform row also shows its change type, B by default (amendments)
        shell.run("insert bd_currency number=CNY name=RMB amtprecision=2 priceprecision=4",
                "insert bos_org number=O1 name=HeadOrg iscompany=true basecurrency=100001",
                "insert bos_user number=U1 name=Alice",
                "open mscon_contract", "set istax true", "addrow performentry", "addrow performentry", "addrow performentry");
    }

    /**
     * Converts the shell output's line separators to \n so the expected text matches on any
     * platform.
     */
    private String run(String... commands) {
        return shell.run(commands).replace(System.lineSeparator(), "\n");
    }

    @Test
    void amountsGiveRatesWithTheTailOnTheLastRowAndADeletedRowRecomputes() {
        // With a total of 1000, the amounts 333.33, 333.33 and 333.34 give rates of 33.33, 33.33
        // and 33.34. The last rate is 100 minus the other two, not 333.34/1000 rounded.
        String out = run("set signallamount 1000", "set performamount 333.33 0", "set performamount 333.33 1",
                "set performamount 333.34 2", "show");
        assertTrue(out.contains("0: seq=1, performrate=33.33, performamount=333.33, perentrychangetype=B\n    1: seq=2, performrate=33.33, performamount=333.33, perentrychangetype=B\n"
                + "    2: seq=3, performrate=33.34, performamount=333.34, perentrychangetype=B\n"), out);
        // After row 0 is deleted, the remaining amounts sum to 666.67, short of the total. The
        // last rate is therefore plainly 333.34/1000 = 33.33, with no tail.
        out = run("delrow performentry 0", "show");
        assertTrue(out.contains("0: seq=1, performrate=33.33, performamount=333.33, perentrychangetype=B\n    1: seq=2, performrate=33.33, performamount=333.34, perentrychangetype=B\n"), out);
    }

    @Test
    void ratesGiveAmountsRoundedWithTheTailOnTheLastRow() {
        // With ispayrate set, rates drive amounts. 0.05 × 33.33% rounds to 0.02 for the first two
        // rows. The last row gets the tail 0.05 − 0.04 = 0.01, not its own rounded 0.02.
        String out = run("set ispayrate true", "set signallamount 0.05", "set performrate 33.33 0", "set performrate 33.33 1",
                "set performrate 33.34 2", "show");
        assertTrue(out.contains("0: seq=1, performrate=33.33, performamount=0.02, perentrychangetype=B\n    1: seq=2, performrate=33.33, performamount=0.02, perentrychangetype=B\n"
                + "    2: seq=3, performrate=33.34, performamount=0.01, perentrychangetype=B\n"), out);
        // rates not reaching 100 leave the amounts as rounded
        out = run("set signallamount 100.01", "set performrate 20 2", "show");
        // 100.01 × 33.33% = 33.333 rounds to 33.33, and 100.01 × 20% = 20.002 rounds to 20.00. The
        // rates sum to 86.66, so no tail is applied.
        assertTrue(out.contains("performamount=33.33, perentrychangetype=B\n    1: seq=2, performrate=33.33, performamount=33.33, perentrychangetype=B\n"
                + "    2: seq=3, performrate=20, performamount=20.00, perentrychangetype=B\n"), out);
        // without a total, a rate gives no amount
        out = run("set signallamount 0", "set performrate 25 2", "show");
        assertTrue(out.contains("2: seq=3, performrate=25, perentrychangetype=B\n"), out);
    }
}
