/*
 * Checks the intelligent examine child form for a saved contract. An examine record pointing at
 * the bill supplies a plan of items in groups and one entry row per item. The form pushes an init
 * of the groups to its custom control and then, when the progress bar is clicked, an update
 * carrying each item's result. A bill without a record pushes nothing to the control.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class IntelligentExaminePluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theRecordsResultsArePushedInTheirGroupsAndABillWithoutRecordGetsNothing() {
        // The plan and the entries pair by itemId. S is a sensitive-word check in group G1 that
        // failed on "bribe"; L is an llm check in group G2 that ended in error with a message.
        // Quoting keeps each JSON value with its spaces in one argument.
        shell.run("insert bos_org number=O1 name=Org1", "open mscon_contract", "set billname Purchase", "set org 100001", "op save",
                "insert mscon_examinerecord billno=R1 executionstatus=0 examsrcentity=mscon_contract examsrcbillid=100002 "
                        + "\"examineplanjson_tag={'items':[{'itemId':'S','inspectTool':'sensitive','name':'Words','groupNumber':'G1','groupName':'Wording'},"
                        + "{'itemId':'L','inspectTool':'llm','name':'Penalty','groupNumber':'G2','groupName':'Clauses'}]}\" "
                        + "\"examineentry.iteminfo_tag={'itemId':'S','inspectTool':'sensitive','groupNumber':'G1','level':'HIGH'};"
                        + "{'itemId':'L','inspectTool':'llm','groupNumber':'G2'}\" examineentry.examinestatus=B;C "
                        + "\"examineentry.inspectdata_tag={'status':'fail','data':{'words':['bribe'],'positions':[{'id':'r1','paragraph':'A bribe.','source':'bribe'}]}};"
                        + "{'status':'error','msg':'no prompt'}\"");
        String init = shell.run("child mscon_intelligentexamine entityname=mscon_contract billid=100002");
        // A group's id joins its number with a suffix chosen by inspect tool: G1_cusInspect for
        // the sensitive tool and G2_llmInspect for llm.
        assertTrue(init.contains("\"id\":\"G1_cusInspect\"") && init.contains("\"id\":\"G2_llmInspect\"") && init.contains("\"method\":\"init\""), init);
        String update = shell.run("click progressbarap");
        // The error item carries its message at level error, and the failed sensitive item is
        // rendered as a sentence naming the word found.
        assertTrue(update.contains("{\"id\":\"G2_llmInspect\",\"items\":[{\"ignore\":false,\"itemId\":\"L\",\"itemSeq\":0,\"level\":\"error\",\"msg\":\"no prompt\"")
                && update.contains("\"innerHtml\":\"检测到敏感词“bribe”。\",\"itemId\":\"S\"") && update.contains("\"method\":\"update\""), update);

        // Bill 999 has no examine record, so clicking the progress bar sends nothing to
        // customcontrolap.
        String none = shell.run("close", "child mscon_intelligentexamine entityname=mscon_contract billid=999", "click progressbarap");
        assertFalse(none.contains("[control] customcontrolap"), none);
    }
}
