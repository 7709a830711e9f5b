/*
 * Runs the contract's operations from the shell as a user would, and checks their effect on the
 * contract and on the perform plan built from it. Covered are save and submit with their checks,
 * audit, unaudit and sign finish, the pay plan's margin check, pushing to perform, reopening, and
 * replacing the main file. Most tests seed TYPES and build contracts through contract(), whose
 * edits stay on the open form, so later commands act on the last contract opened. Ids follow the
 * order of inserts and saves, so tests name rows by fixed numbers.
 */
package kd.conc.conbs.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.conc.conbs.ShellScript;

/** The contract's operations, each driven from the shell as a user runs it. */
class ConEntityTplOpTest {
    /** user 100001, org 100002, perform type 100003, category 100004, type 100005 (perform entity: plan out); a new contract is Drafting. */
    private static final String[] TYPES = {"insert bos_user number=U1 name=Alice", "insert bos_org number=O1 name=Org1",
        "insert mscon_performtype number=PT1 name=PayPlan performentity=mscon_performplanout",
        "insert mscon_category number=C1 name=Contract entity=mscon_contract",
        "insert mscon_type number=T1 name=Purchase status=C category=100004 performtype=100003"};
    private final ShellScript shell = new ShellScript();

    /** A new contract of type 100005 with two perform rows (40% and 60% of 1000). */
    private String contract(String billno) {
        // Leaves the contract open and unsaved. The rates match the amounts, 400/1000 = 40 and
        // 600/1000 = 60, so only a later change makes a check fail.
        return shell.run("open mscon_contract", "set billno " + billno, "set billname Supply", "set org 100002",
                "set conttype 100005", "set patype bos_org", "set parta 100002", "set totalallamount 1000",
                "set biztime 2025-01-01", "set biztimebegin 2025-01-01", "set biztimeend 2025-12-31", "addrow performentry", "set performamount 400 0",
                "set performrate 40 0", "addrow performentry", "set performamount 600 1", "set performrate 60 1");
    }

    @Test
    void saveAndSubmitStampTheUpdaterAndSetTheFormWhileTheChecksRefuseAMistake() {
        shell.run(TYPES);
        contract("HT-001");
        // Submit sets contform and billstatus to B, and the last updater is the current user,
        // Alice (100001).
        String out = shell.run("op save", "op submit", "show contform", "show lastupdateuser", "show billstatus");
        assertTrue(out.contains("submit succeeded") && out.contains("contform = B") && out.contains("lastupdateuser = [100001] U1 Alice")
                && out.contains("billstatus = B"), out);
        contract("HT-002");
        // With the total lowered to 100, the perform amounts still sum to 1000, above it. Submit
        // fails and the bill stays at status A.
        out = shell.run("set totalallamount 100", "op submit", "show billstatus");
        assertTrue(out.contains("submit failed") && out.contains("performentry中“performamount”合计值必须小于等于“totalallamount”，请修改。")
                && out.contains("billstatus = A"), out);
    }

    @Test
    void auditUnauditAndSignFinishCarryTheContractIntoItsPerformPlan() {
        shell.run(TYPES);
        contract("HT-001");
        // Pushing to perform before submit creates the pay plan. Audit then carries the contract's
        // number, org and name into it with status C.
        shell.run("op save", "op pushperform", "close", "op submit", "op audit");
        String out = shell.run("query mscon_performplanout");
        assertTrue(out.contains("billno=HT-001, billstatus=C, org=[100002] O1 Org1,") && out.contains("contractname=Supply,"), out);
        // Unaudit moves the plan back to status A.
        out = shell.run("op unaudit", "query mscon_performplanout");
        assertTrue(out.contains("billstatus=A"), out);
        // The edited amounts stay consistent, 360 + 540 = 900, so the second audit passes. Sign
        // finish then leaves the plan at performstatus B with the new name and total.
        out = shell.run("set billname Supply2", "set totalallamount 900", "set performamount 360 0",
                "set performamount 540 1", "op submit", "op audit", "op signfinish",
                "query mscon_performplanout");
        assertTrue(out.contains("billstatus=C, org=[100002] O1 Org1,") && out.contains("contractname=Supply2,") && out.contains("performstatus=B, totalallamount=900"), out);
    }

    @Test
    void submitIsRefusedWhileItsPayPlanFailsTheMarginCheck() {
        shell.run(TYPES);
        contract("HT-001");
        // With row 1 removed, the single perform row is 400. Plan 100008 is given a margin of 100,
        // of which 90 is paid.
        shell.run("delrow performentry 1", "op save", "op pushperform", "close", "open mscon_performplanout 100008",
                "set marginrate 10", "set marginamount 100", "set marginpaidamount 90", "op save", "close");
        // Submitting with a total of 500 fails the plan's margin check, and the stored plan keeps
        // its margin of 100. At 900 the submit passes and moves the plan to status B with the new
        // total.
        String out = shell.run("set totalallamount 500", "op submit", "query mscon_performplanout");
        assertTrue(out.contains("submit failed\n  付款履约计划校验不通过：“marginamount”必须大于等于“marginpaidamount”。") && out.contains("marginamount=100,"), out);
        out = shell.run("set totalallamount 900", "op submit", "query mscon_performplanout");
        assertTrue(out.contains("submit succeeded") && out.contains("billstatus=B") && out.contains("totalallamount=900"), out);
    }

    @Test
    void pushToPerformMakesOnePlanPerContractOnceAndReportsAConversionError() {
        shell.run(TYPES);
        // Makes biztimeend a required field of type 100005, shown as End date, so a contract
        // without it cannot be converted into a plan.
        shell.run("open mscon_type 100005", "addrow treeentryentity", "set itemkey biztimeend 0", "set mustinput true 0",
                "set displayname \"End date\" 0", "op save");
        contract("HT-001");
        shell.run("op save");
        contract("HT-002");
        shell.run("op save");
        contract("HT-003");
        // HT-003 is saved without an end date, and the list selects HT-001 and HT-002 (100007 and
        // 100010).
        shell.run("set biztimeend null", "op save", "list mscon_contract", "click billlistap 100007", "click billlistap 100010");
        // Pushing twice still leaves one plan per contract: two in all.
        String out = shell.run("op pushperform", "op pushperform", "query mscon_performplanout");
        assertTrue(out.contains("mscon_performplanout: 2 rows") && out.contains("srcbillid=100007, srcbillnumber=HT-001")
                && out.contains("srcbillid=100010, srcbillnumber=HT-002"), out);
        // Adding HT-003 to the selection makes the push fail with the required End date message,
        // and no third plan is made.
        out = shell.run("click billlistap 100013", "op pushperform", "query mscon_performplanout");
        assertTrue(out.contains("pushperform failed: 请填写“End date”") && out.contains("mscon_performplanout: 2 rows"), out);
    }

    @Test
    void reopenGoesBackToFulfilmentOrSigningByTheTypeAndClearsTheClosing() {
        // Type 100004 has the perform type and 100005 has none. Both contracts start closed, with
        // a closer, a reason and a date.
        shell.run("insert bos_user number=U1 name=Alice", "insert bos_org number=O1 name=Org1",
                "insert mscon_performtype number=PT1 name=PayPlan performentity=mscon_performplanout",
                "insert mscon_type number=T1 name=Purchase performtype=100003", "insert mscon_type number=T2 name=Lease",
                "insert mscon_contract billno=HT-001 conttype=100004 contstatus=1748676337922600960 concloser=100001 closereason=Done conclosedate=2025-12-31",
                "insert mscon_contract billno=HT-002 conttype=100005 contstatus=1748676337922600960 concloser=100001 closereason=Done conclosedate=2025-12-31");
        String out = shell.run("list mscon_contract", "click billlistap 100006", "click billlistap 100007", "op bizunclose",
                "query mscon_contract");
        // The contract whose type has a perform type returns to Fulfilment and the other to
        // SigningFiling. Both are at status A with the closing fields cleared.
        assertTrue(out.contains("billno=HT-001, billstatus=A, conttype=[100004] T1 Purchase, contstatus=[1746464604441137152] FF-010 Fulfilment,")
                && out.contains("billno=HT-002, billstatus=A, conttype=[100005] T2 Lease, contstatus=[1739036356614569984] SF-007 SigningFiling,")
                && !out.contains("concloser") && !out.contains("closereason") && !out.contains("conclosedate"), out);
    }

    @Test
    void updateFileAndFinalizeReplaceTheMainContractFileAndRemoveTheOldOne(@TempDir Path dir) throws IOException {
        // The new file holds the 11 bytes of "contract v2", matching the filesize passed to
        // updatefile.
        Path text = Files.write(dir.resolve("v2.docx"), "contract v2".getBytes(StandardCharsets.UTF_8));
        // old1 and old2 become attachments 100003 and 100004, and the upload stores the file at
        // /test9/new.docx for the operations below.
        shell.run("insert bos_user number=U1 name=Alice", "insert bos_org number=O1 name=Org1",
                "insert bd_attachment name=old1.docx url=/test9/old1.docx", "insert bd_attachment name=old2.docx url=/test9/old2.docx",
                "upload /test9/new.docx " + text);
        // Contract i gets attachment 10000(i+2) as its main file: HT-001 takes 100003 and HT-002
        // takes 100004.
        for (int i = 1; i <= 2; i++) {
            shell.run("open mscon_contract", "set billno HT-00" + i, "addrow attentry", "set ismain true 0",
                    "set attachment 10000" + (i + 2) + " 0", "op save");
        }
        // Both contracts are updated in one operation. Their old files are removed, leaving two
        // attachment rows and neither old name.
        String out = shell.run("list mscon_contract", "click billlistap 100005", "click billlistap 100008",
                "op updatefile filename=final.docx filesize=11 filetype=docx filepath=/test9/new.docx pageid=p1", "query bd_attachment");
        assertTrue(out.contains("updatefile succeeded") && out.contains("bd_attachment: 2 rows") && !out.contains("old1.docx")
                && !out.contains("old2.docx"), out);
        // Finalizing one contract replaces its main file again, now with final2.docx, and records
        // modiflevel 2.
        out = shell.run("open mscon_contract 100005",
                "op bizfinalize filename=final2.docx filetype=docx filepath=/test9/new.docx pageid=p2 modiflevel=2", "show");
        assertTrue(out.contains("modiflevel = 2") && out.contains("ismain=true, attachment=[100013] final2.docx, attachname=final2.docx"), out);
        // A path with no stored file fails with NoSuchFileException and leaves modiflevel at its
        // earlier value, 2.
        out = shell.run("op bizfinalize filename=lost.docx filepath=/test9/missing.docx pageid=p3 modiflevel=3", "show modiflevel");
        assertTrue(out.contains("[failed] NoSuchFileException") && out.contains("modiflevel = 2"), out);
    }
}
