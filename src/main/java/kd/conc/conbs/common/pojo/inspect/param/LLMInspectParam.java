package kd.conc.conbs.common.pojo.inspect.param;

import java.util.Map;

public class LLMInspectParam extends InspectParam {
    // 批注位置（审查立场）
    private String position;
    // 业务类型（合同类型）
    private String bizType;
    // 待审查内容
    private String content;
    // 隐私信息
    private Map<String, String> privacyInfo;

    public LLMInspectParam(String taskId) {
        super(taskId);
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, String> getPrivacyInfo() {
        return privacyInfo;
    }

    public void setPrivacyInfo(Map<String, String> privacyInfo) {
        this.privacyInfo = privacyInfo;
    }
}
