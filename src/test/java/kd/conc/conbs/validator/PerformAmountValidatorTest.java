/*
 * Checks that a contract's performentry rows, leaving out those with perentrychangetype C, may not
 * add up to more than totalallamount or to more than 100 percent in performrate.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class PerformAmountValidatorTest {
    private static final String AMOUNT = "performentry中“performamount”合计值必须小于等于“totalallamount”，请修改。";
    private static final String RATE = "“performrate”合计值必须小于等于100%，请修改。";
    private final ShellScript shell = new ShellScript();

    @Test
    void thePerformRowsMayNotExceedTheContractAmountNorAHundredPercentLeavingCancelledRowsOut() {
        // 700 + 400 = 1100 is over 1000 and 70 + 40 = 110 is over 100, so both messages appear.
        shell.run("insert bos_org number=O1 name=Org1", "open mscon_contract", "set billno HT-001", "set totalallamount 1000",
                "addrow performentry", "set performamount 700 0", "set performrate 70 0", "addrow performentry",
                "set performamount 400 1", "set performrate 40 1");
        String out = shell.run("op submit");
        assertTrue(out.contains(AMOUNT) && out.contains(RATE), out);
        out = shell.run("set perentrychangetype C 1", "op submit");
        assertFalse(out.contains(AMOUNT) || out.contains(RATE), out);
        // Back at B, row 1 counts again, but 1100 against 1100 and 70 + 30 = 100 are both equal,
        // which is allowed.
        out = shell.run("set perentrychangetype B 1", "set totalallamount 1100", "set performrate 30 1", "op submit");
        assertFalse(out.contains(AMOUNT) || out.contains(RATE), out);
    }
}
