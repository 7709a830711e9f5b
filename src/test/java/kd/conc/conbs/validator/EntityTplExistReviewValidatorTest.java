/*
 * Checks that deleting contracts from the list skips any contract that has a review task. Of the
 * two selected, only 100002, which has a B task, stays, and the delete reports the review-task
 * message.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplExistReviewValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void aContractWithAnyReviewTaskIsNotDeleted() {
        shell.run("insert mscon_contract billno=HT-001", "insert mscon_contract billno=HT-002",
                "insert mscon_reviewtask reviewsourceentity=mscon_contract reviewsourceid=100002 reviewstatus=B",
                "list mscon_contract", "click billlistap 100001", "click billlistap 100002");
        String out = shell.run("op delete", "query mscon_contract");
        assertTrue(out.contains("存在预审任务，不允许删除。") && out.contains("mscon_contract: 1 rows") && out.contains("billno=HT-002"), out);
    }
}
