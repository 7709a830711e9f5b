/*
 * Checks an amendment contract (conmprop C, amdsourcebillid pointing at contract 100005) against
 * the pay plan made from that contract. Submit is refused while the plan's changestatus is B. The
 * plan's billstatus and amount are written only at signfinish, not at submit, audit or unaudit.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractSyncPerformValidatorTest {
    private static final String CHANGING = "下游履约单处于变更中，不允许变更。";
    private final ShellScript shell = new ShellScript();

    /** org 100001, type 100004 whose perform entity is the pay plan, contract 100005 with plan 100006 (change status as given). */
    private void contractWithPlan(String planChange) {
        // The contract type links to the perform type whose perform entity is
        // mscon_performplanout, so that plan is the bill checked. The plan's srcbillid ties it to
        // the old contract 100005.
        shell.run("insert bos_org number=O1 name=Org1", "insert mscon_performtype number=PT1 name=PayPlan performentity=mscon_performplanout",
                "insert mscon_category number=C1 name=Contract entity=mscon_contract",
                "insert mscon_type number=T1 name=Purchase category=100003 performtype=100002",
                "insert mscon_contract billno=HT-001 billname=Supply conttype=100004 totalallamount=1000",
                "insert mscon_performplanout billno=HT-001 conttype=100004 srcbillid=100005 changestatus=" + planChange,
                "insert bos_user number=U1 name=Alice",
                "open mscon_contract", "set billno HT-001-X", "set conmprop C", "set amdsourcebillid 100005", "set conttype 100004",
                "set patype bos_org", "set parta 100001", "set totalallamount 900");
    }

    @Test
    void anAmendmentIsRefusedWhilePerformPlanIsInChangeAndSkipsTheAuditSync() {
        contractWithPlan("B");
        String out = shell.run("op submit");
        assertTrue(out.contains("submit failed") && out.contains(CHANGING), out);
        // The plan is set to A just long enough for the submit to pass, then back to B. Audit and
        // unaudit then run with the plan in change and must not be stopped by it.
        out = shell.run("open mscon_performplanout 100006", "set changestatus A", "op save", "close", "op submit",
                "open mscon_performplanout 100006", "set changestatus B", "op save", "close",
                "op audit", "op unaudit", "query mscon_performplanout");
        assertTrue(out.contains("audit succeeded") && out.contains("unaudit succeeded") && out.contains("billstatus=A"), out);
    }

    @Test
    void anAmendmentWhosePlanIsNotInChangeSyncsItWhenSignedButNotOnSubmit() {
        contractWithPlan("A");
        String out = shell.run("op submit", "query mscon_performplanout");
        // The plan was inserted without totalallamount, so its absence here shows that the submit
        // did not copy the new amount 900 onto the plan.
        assertTrue(out.contains("submit succeeded") && !out.contains(CHANGING) && out.contains("billstatus=A")
                && !out.contains("totalallamount"), out);
        out = shell.run("op audit", "op signfinish", "query mscon_performplanout");
        // After signfinish the plan still has billstatus A, but now carries the amendment's amount
        // 900.
        assertTrue(out.contains("signfinish succeeded") && out.contains("billno=HT-001, billstatus=A")
                && out.contains("totalallamount=900"), out);
    }
}
