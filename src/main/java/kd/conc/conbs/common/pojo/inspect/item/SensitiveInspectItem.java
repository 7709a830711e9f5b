package kd.conc.conbs.common.pojo.inspect.item;

import java.util.List;

/**
 * 敏感词审查项
 */
public class SensitiveInspectItem extends InspectItem {
    // 敏感词
    private List<String> sensitiveWords;

    public List<String> getSensitiveWords() {
        return sensitiveWords;
    }

    public void setSensitiveWords(List<String> sensitiveWords) {
        this.sensitiveWords = sensitiveWords;
    }
}
