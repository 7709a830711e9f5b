/*
 * Drives the examine item form through the shell to check rule generation and the manual selection
 * field. Generation needs an examine rule and a configured prompt. It asks once for privacy
 * consent and calls the prompt service only after agreement. manualselection shows only when
 * toolcall is 1, also when a saved item is reopened.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AiExamineItemEditTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void generateRuleAsksForConsentOnceThenCallsThePromptAndSaysNothingCameBack() {
        // A prompt record is made the generation prompt, and the form gets a name, a rule and one
        // search rule row.
        shell.run("insert gai_prompt number=genrule", "open mscon_paramconfig", "set gensearchruleprompt genrule", "click save",
                "close", "open mscon_examineitems", "set name 违约金条款", "set examinerule 违约金上限", "addrow searchruleentity",
                "set searchrule 违约金 0");
        // Declining the consent dialog stops generation before any prompt service call.
        String declined = shell.run("op genrule", "click btncancel");
        assertTrue(declined.contains("[form] gai_privacy_agreement opened from mscon_examineitems"), declined);
        assertFalse(declined.contains("GaiPromptService"), declined);
        // After agreeing, the next run skips the dialog. Both runs call the prompt with the rule
        // and item name, get an empty reply and show the empty-response tip twice. The existing
        // search rule row is left as it was.
        String agreed = shell.run("op genrule", "click btnagree", "op genrule", "show");
        assertTrue(agreed.contains("GaiPromptService.syncCall[100001,      , {examinerule=违约金上限, itemname=违约金条款}]"), agreed);
        assertTrue(agreed.split("\\[tip\\] Gpt微服务响应为空。", -1).length == 3, agreed);
        assertTrue(agreed.split("gai_privacy_agreement opened", -1).length == 2, agreed);
        assertTrue(agreed.contains("0: seq=1, searchrule=违约金"), agreed);
    }

    @Test
    void manualSelectionShowsOnlyForToolCallOneAndGenerationNeedsARuleAndAPrompt() {
        String out = shell.run("open mscon_examineitems", "show manualselection", "set toolcall 1", "show manualselection",
                "set toolcall 2", "show manualselection", "op genrule", "set examinerule 违约金上限", "op genrule");
        // The field starts hidden, shows at toolcall 1 and hides again at 2.
        assertTrue(out.contains("[show] manualselection =  (hidden)" + System.lineSeparator() + "> set toolcall 1"), out);
        assertTrue(out.contains("[show] manualselection = " + System.lineSeparator() + "> set toolcall 2"), out);
        assertTrue(out.contains("[show] manualselection =  (hidden)" + System.lineSeparator() + "> op genrule"), out);
        // With no rule the rule tip shows; with a rule but no configured prompt the prompt tip
        // shows.
        assertTrue(out.contains("[tip] 请先录入审查规则。") && out.contains("[tip] 请先配置“生成检索规则提示词”。"), out);
        shell.run("set number I1", "set name Item", "set toolcall 1", "op save", "close");
        // Reopening the saved item with toolcall 1 shows the field, so visibility is also set on
        // load.
        assertFalse(shell.run("open mscon_examineitems 100001", "show manualselection").contains("(hidden)"));
    }
}
