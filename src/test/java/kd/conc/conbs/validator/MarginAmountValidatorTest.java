/*
 * Checks that both save and submit of a pay plan refuse a paid margin above the margin. 100 paid
 * of 100 passes both, while 120 of 100 fails both with the same message.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class MarginAmountValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void thePaidMarginMayReachButNotPassTheMargin() {
        // Type 100002 links the plan to perform type 100001, whose perform entity is this plan.
        shell.run("insert mscon_performtype number=PT1 name=PayPlan performentity=mscon_performplanout",
                "insert mscon_type number=T1 name=Purchase performtype=100001", "open mscon_performplanout", "set billno PP-001", "set conttype 100002", "set marginamount 100", "set marginpaidamount 100");
        String out = shell.run("op save", "op submit", "set marginpaidamount 120", "op save", "op submit");
        assertTrue(out.contains("save succeeded") && out.contains("submit succeeded") && out.contains("save failed")
                && out.contains("submit failed") && out.contains("“marginamount”必须大于等于“marginpaidamount”。"), out);
    }
}
