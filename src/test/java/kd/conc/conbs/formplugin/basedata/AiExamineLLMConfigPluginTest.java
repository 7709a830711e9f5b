/*
 * Checks how the extraction scheme form keeps its model settings. The fields are packed into a
 * JSON string in llmconfig_tag on save and unpacked on open. Which panels show depends on the
 * method and the extract way. Save is refused when the way is missing, or when the multimodal way
 * has no model.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AiExamineLLMConfigPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theSettingsAreStoredOnSaveAndShownAgainOnOpen() {
        // Only splitcombinebyllm and docdescrip are set; the rest of the stored JSON shows the
        // defaults: llm_extract, no title extraction and empty model names.
        shell.run("open mscon_aiextractscheme", "set number E1", "set name Extract", "set splitcombinebyllm true",
                "set docdescrip Leases", "op save", "close");
        String stored = shell.run("query mscon_aiextractscheme");
        assertTrue(stored.contains("llmconfig_tag={\"docDescription\":\"Leases\",\"extractWay\":\"llm_extract\","
                + "\"isSplitCombineByLLM\":true,\"isExtractTitle\":false,\"llmModel\":\"\",\"docExtractModel\":\"\"}"), stored);
        // Opening record 100001 restores each field from the tag. multimodel stays hidden because
        // the way is llm_extract.
        String reopened = shell.run("open mscon_aiextractscheme 100001", "show");
        assertTrue(reopened.contains("llmextractway = llm_extract") && reopened.contains("splitcombinebyllm = true")
                && reopened.contains("docdescrip = Leases") && reopened.contains("multimodel =  (hidden)"), reopened);
        // After switching to method C, saving no longer writes the tag.
        shell.run("set method C", "op save");
        assertFalse(shell.run("query mscon_aiextractscheme").contains("llmconfig_tag"));
    }

    @Test
    void panelsFollowTheMethodAndTheExtractWay() {
        String opened = shell.run("open mscon_aiextractscheme", "show advconap", "show multimodel");
        // Opening asks the OCR service for the models of the llm_extract plan to fill multimodel's
        // items, even while that field is hidden.
        assertTrue(opened.contains("[service] ai/cvp OcrService.queryIePlanModelList[llm_extract]"), opened);
        assertTrue(opened.contains("advconap = \n") || opened.contains("advconap = " + System.lineSeparator()), opened);
        assertTrue(opened.matches("(?s).*multimodel =  \\(hidden\\)\\R  items: \\w+=\\S+\\R.*"), opened);
        // The advanced panel shows by default and method B hides it.
        assertTrue(shell.run("set method B", "show advconap").contains("advconap =  (hidden)"));
        // Method D with the multimodal way shows the panel and multimodel and hides the two
        // text-model fields.
        String multi = shell.run("set method D", "set llmextractway multi_model_extract", "show advconap", "show llmmodel",
                "show docextractmodel", "show multimodel");
        assertTrue(!multi.contains("advconap =  (hidden)") && multi.contains("llmmodel =  (hidden)")
                && multi.contains("docextractmodel =  (hidden)") && multi.contains("multimodel = " + System.lineSeparator() + "  items"), multi);
        // The close and expand labels swap. Closing hides the config panel and shows the expand
        // label; expanding does the reverse.
        String closed = shell.run("click labelcloseap", "show advllmconfigap", "show labelexpandap");
        assertTrue(closed.contains("advllmconfigap =  (hidden)") && !closed.contains("labelexpandap =  (hidden)"), closed);
        String expanded = shell.run("click labelexpandap", "show advllmconfigap", "show labelexpandap");
        assertTrue(!expanded.contains("advllmconfigap =  (hidden)") && expanded.contains("labelexpandap =  (hidden)"), expanded);
    }

    @Test
    void saveIsCancelledWithoutAnExtractWayOrWithoutTheMultimodalModel() {
        shell.run("open mscon_aiextractscheme", "set number E1", "set name Extract");
        // An empty way, and then the multimodal way with no model, each give their own tip and no
        // save.
        String noWay = shell.run("set llmextractway \"\"", "op save");
        assertTrue(noWay.contains("[tip] 大模型提取配置的提取方式不能为空。") && !noWay.contains("save succeeded"), noWay);
        String noModel = shell.run("set llmextractway multi_model_extract", "op save");
        assertTrue(noModel.contains("[tip] 大模型提取配置的多模态大模型不能为空。") && !noModel.contains("save succeeded"), noModel);
        // The key of the first listed model is read from the shown items, so the saved value is
        // one the service offered.
        String model = shell.run("show multimodel").replaceAll("(?s).*items: (\\w+)=.*", "$1");
        shell.run("set multimodel " + model, "op save");
        String stored = shell.run("query mscon_aiextractscheme");
        // The JSON then holds the multimodal way and the chosen model under multiModel.
        assertTrue(stored.contains("\"extractWay\":\"multi_model_extract\"") && stored.contains("\"multiModel\":\"" + model + "\""), stored);
    }
}
