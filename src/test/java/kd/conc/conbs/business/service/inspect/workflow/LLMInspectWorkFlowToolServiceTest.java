/*
 * Checks when the inspection service starts a flow and what it sends. An examine item is inserted,
 * then the service is called under different parameter settings, and the shell's printed output
 * shows whether a runFlow request went out and with which params. A chunk that cannot be
 * serialized shows how a failure is reported.
 */
package kd.conc.conbs.business.service.inspect.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.conc.conbs.ShellScript;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;

class LLMInspectWorkFlowToolServiceTest {
    private final ShellScript shell = new ShellScript();

    /** A chunk value that cannot be turned into JSON: the flow's parameters cannot be made. */
    public static class Broken {
        /**
         * Reading the text property always throws, so anything that reads the chunk through this
         * getter fails, which the last call relies on to make building the flow parameters fail.
         */
        public String getText() {
            throw new IllegalStateException("unreadable chunk");
        }
    }

    /**
     * Only the id is set: the name, rule and tool settings in the request come from the stored
     * item with that id, as the run with 100001 shows, while the run with 42 sends nothing.
     */
    private static LLMInspectItem item(Object id) {
        LLMInspectItem item = new LLMInspectItem();
        item.setId(id);
        return item;
    }

    @Test
    void theFlowRunsWithTheItemRuleAndChunksOnlyWithAToolPromptAndAFailureGivesTheCodesMessage() {
        shell.run("insert mscon_examineitems number=I1 name=Penalty examinerule=\"Check the penalty\" toolcall=1 manualselection=search");
        List<List<Map<String, Object>>> chunks = List.of(List.of(Map.of("text", "The seller pays a penalty.")));
        LLMInspectWorkFlowToolService service = new LLMInspectWorkFlowToolService();

        // Parameters are saved with no tool prompt, so the call returns without starting a flow.
        shell.run("open mscon_paramconfig", "click save", "close");
        service.invokeWorkFlow(item(100001L), chunks);
        assertFalse(shell.printed().contains("runFlow"));

        shell.run("open mscon_paramconfig", "set toolprompt FLOW1", "click save", "close");
        // With a prompt set, id 42 still matches no stored item, so no flow runs.
        service.invokeWorkFlow(item(42L), chunks);
        assertFalse(shell.printed().contains("runFlow"));
        service.invokeWorkFlow(item(100001L), chunks);
        String ran = shell.printed();
        // The prompt becomes the flow number and the query is fixed. The params carry the item
        // name and rule, the chunks as JSON, toolcall as tool_mode and manualselection as
        // tool_list.
        assertTrue(ran.contains("[ai] agent runFlow RunFlowRequest{flowNumber=FLOW1, query=开始审查, params={")
                && ran.contains("inspectitem=Penalty") && ran.contains("inspectrule=Check the penalty")
                && ran.contains("chunk=[[{\"text\":\"The seller pays a penalty.\"}]]") && ran.contains("tool_mode=1")
                && ran.contains("tool_list=search"), ran);

        // The error from building the params reaches the caller as a KDBizException with a fixed
        // message, not the chunk's own message.
        KDBizException failed = assertThrows(KDBizException.class,
                () -> service.invokeWorkFlow(item(100001L), List.of(List.of(Map.of("text", new Broken())))));
        assertEquals("执行任务流工具异常，请联系管理员。", failed.getMessage());
    }
}
