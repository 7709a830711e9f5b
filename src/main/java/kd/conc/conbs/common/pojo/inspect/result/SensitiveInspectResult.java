/*
 * Keeps a list of OriginalParagraph objects and a list of sensitive words in the data map
 * inherited from Result, under "paragraphs" and "sensitiveWords".
 */
package kd.conc.conbs.common.pojo.inspect.result;

import java.util.List;

import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.OriginalParagraph;

public class SensitiveInspectResult extends Result {

     // 関連段落
    @SuppressWarnings("unchecked")
    public List<OriginalParagraph> getParagraphs() {
        return (List<OriginalParagraph>) getData().get("paragraphs");
    }

    public void setParagraphs(List<OriginalParagraph> paragraphs) {
        getData().put("paragraphs", paragraphs);
    }
    /**
     * Unchecked cast: a stored value that is not a List throws ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    public List<String> getSensitiveWords() {
        return (List<String>) getData().get("sensitiveWords");
    }
    public void setSensitiveWords(List<String> sensitiveWords) {
        getData().put("sensitiveWords", sensitiveWords);
    }
}
