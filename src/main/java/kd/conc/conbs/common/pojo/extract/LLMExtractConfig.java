/*
 * Holds the large-model settings for an extraction scheme: the extraction way, model choices for
 * text, document parsing and multimodal input, two boolean switches, a document description and a
 * reserved token count. The no-argument constructor leaves the strings and token count null and
 * both flags false. The seven-argument constructor sets everything except reserveTokens, which
 * stays null until its setter runs.
 */
package kd.conc.conbs.common.pojo.extract;

import java.io.Serializable;

/**
 * 大模型抽取配置
 */
public class LLMExtractConfig implements Serializable {
    // 抽取方式
    private String extractWay;
    // 大模型选择
    private String llmModel;
    // 文档解析模型
    private String docExtractModel;
    // 多模态模型
    private String multiModel;
    // 是否提取标题
    private boolean isExtractTitle;
    // 是否使用智能分块
    private boolean isSplitCombineByLLM;
    // 文档描述
    private String docDescription;
    // 预留token
    private Integer reserveTokens;

    public LLMExtractConfig() {

    }

    /**
     * 构造函数
     */
    public LLMExtractConfig(String extractWay, String llmModel, String docExtractModel, String multiModel, boolean isExtractTitle, boolean isSplitCombineByLLM, String docDescription) {
        // reserveTokens is not a parameter, so a config built here has a null token reserve, and a
        // caller that unboxes it must set or null-check it first.
        this.extractWay = extractWay;
        this.llmModel = llmModel;
        this.docExtractModel = docExtractModel;
        this.multiModel = multiModel;
        this.isExtractTitle = isExtractTitle;
        this.isSplitCombineByLLM = isSplitCombineByLLM;
        this.docDescription = docDescription;
    }

    public String getExtractWay() {
        return extractWay;
    }

    public void setExtractWay(String extractWay) {
        this.extractWay = extractWay;
    }

    public String getLlmModel() {
        return llmModel;
    }

    public void setLlmModel(String llmModel) {
        this.llmModel = llmModel;
    }

    public String getDocExtractModel() {
        return docExtractModel;
    }

    public void setDocExtractModel(String docExtractModel) {
        this.docExtractModel = docExtractModel;
    }

    public String getMultiModel() {
        return multiModel;
    }

    public void setMultiModel(String multiModel) {
        this.multiModel = multiModel;
    }

    public boolean isExtractTitle() {
        return isExtractTitle;
    }

    /**
     * The boolean accessors use the isX/setX form, so JavaBeans introspection sees properties
     * extractTitle and splitCombineByLLM rather than the field names.
     */
    public void setExtractTitle(boolean extractTitle) {
        isExtractTitle = extractTitle;
    }

    public boolean isSplitCombineByLLM() {
        return isSplitCombineByLLM;
    }

    public void setSplitCombineByLLM(boolean splitCombineByLLM) {
        isSplitCombineByLLM = splitCombineByLLM;
    }

    public String getDocDescription() {
        return docDescription;
    }

    public void setDocDescription(String docDescription) {
        this.docDescription = docDescription;
    }

    public Integer getReserveTokens() {
        return reserveTokens;
    }

    public void setReserveTokens(Integer reserveTokens) {
        this.reserveTokens = reserveTokens;
    }
}
