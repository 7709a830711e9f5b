/*
 * Carries one large-model call: a prompt template, the input text, optional key-value variables
 * for the template, callback info and a stream flag. The two constructors differ only in whether
 * varParams is set, and the shorter one leaves it null. Neither constructor sets isStream, so it
 * stays false unless setStream is called.
 */
package kd.conc.conbs.common.pojo.inspect;

import java.io.Serializable;
import java.util.Map;

/**
 * 大模型请求参数
 */
public class LLMRequest implements Serializable {
    // 回调参数集合
    private Map<String, String> callBackInfo;
    // 是否流请求，默认false
    private boolean isStream;
    // 提示语模版
    private String prompt;
    // 输入参数
    private String input;
    // 替换的参数放在这里KV
    private Map<String, String> varParams;

    /**
     * The callback map is the third argument here but the fourth in the other constructor, so a
     * call passing two maps binds its third argument to varParams instead.
     */
    public LLMRequest(String prompt, String input, Map<String, String> callBackInfo) {
        this.callBackInfo = callBackInfo;
        this.prompt = prompt;
        this.input = input;
    }

    public LLMRequest(String prompt, String input, Map<String, String> varParams, Map<String, String> callBackInfo) {
        this.callBackInfo = callBackInfo;
        this.prompt = prompt;
        this.input = input;
        this.varParams = varParams;
    }

    public Map<String, String> getCallBackInfo() {
        return callBackInfo;
    }

    public void setCallBackInfo(Map<String, String> callBackInfo) {
        this.callBackInfo = callBackInfo;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public Map<String, String> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, String> varParams) {
        this.varParams = varParams;
    }
}
