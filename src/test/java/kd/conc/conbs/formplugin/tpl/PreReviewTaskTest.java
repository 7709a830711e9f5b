/*
 * Follows the pre-review task of a saved contract. With no task, a tip is shown. Starting a task
 * through its dialog runs the review on the dialog's return. Showing the task from the form or
 * from the list opens the latest one. Closing the shown task refreshes a contract that was changed
 * meanwhile.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

/** The pre-review task from the contract (EntityTplFormOfficePlugin) and from its list (EntityTplListOfficePlugin). */
class PreReviewTaskTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void aNewTaskIsStartedItsReturnRunsReviewAndTheLatestOneOpensFromTheContractAndTheList() {
        shell.run("insert bos_org number=O1 name=Org1", "open mscon_contract", "set billname Purchase", "set org 100001", "op save");
        String none = shell.run("op showreviewtask");
        assertTrue(none.contains("[tip] 未创建预审任务。"), none);
        // Two tasks are started. The dialog's OK returns updatestatus true, and the review
        // operation then succeeds.
        String started = shell.run("op newreview", "click btnok", "op newreview", "click btnok");
        assertTrue(started.contains("reviewsourceentity=mscon_contract, reviewsourceid=100002}")
                && started.contains("[return] {\"updatestatus\":\"true\"}") && started.contains("[operation] review succeeded"), started);
        // while the task is shown, the contract is changed in another form; closing the task refreshes the contract
        String fromForm = shell.run("op showreviewtask", "open mscon_contract 100002", "set billname Lease", "op save", "close", "close",
                "close", "show billname", "op save", "query mscon_contract");
        String fromList = shell.run("list mscon_contract", "click billlistap 100002", "op showreviewtask");
        // Both the form and the list open task 100006, the later of the two, as reviewtaskid.
        assertTrue(fromForm.contains("[params] {reviewtaskid=100006}") && fromList.contains("[params] {reviewtaskid=100006}"), fromForm + fromList);
        // The refreshed form shows Lease, and saving it again keeps Lease in the stored row
        // instead of writing back Purchase.
        assertTrue(fromForm.contains("[show] billname = Lease") && fromForm.contains("billname=Lease"), fromForm);
    }
}
