package kd.conc.conbs.common.pojo.inspect.param;

import java.util.List;

public class SensitiveInspectParam extends InspectParam {
    // 待审查内容
    private String content;
    // 敏感词
    private List<String> sensitiveWords;

    public SensitiveInspectParam(String taskId) {
        super(taskId);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSensitiveWords(List<String> sensitiveWords) {
        this.sensitiveWords = sensitiveWords;
    }
}
