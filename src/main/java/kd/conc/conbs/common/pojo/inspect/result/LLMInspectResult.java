/*
 * Keeps judgment criteria, suggestion and a list of OriginalParagraph objects in the data map
 * inherited from Result, each under a key named like its property. Task information stays in a
 * plain field outside that map.
 */
package kd.conc.conbs.common.pojo.inspect.result;

import java.util.List;
import java.util.Map;

import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.OriginalParagraph;

//task结果对象
public class LLMInspectResult extends Result {

    /**
     * Not put into getData(), so it is carried only by this field and not by the data map.
     */
    private Map<String, Object> taskInfo;// 任务信息

    public String getJudgmentCriteria() {
        return (String) getData().get("judgmentCriteria");
    }

    public void setJudgmentCriteria(String judgmentCriteria) {
        getData().put("judgmentCriteria", judgmentCriteria);
    }

    public String getSuggest() {
        return (String) getData().get("suggest");
    }

    public void setSuggest(String suggest) {
        getData().put("suggest", suggest);
    }

    @SuppressWarnings("unchecked")
    public List<OriginalParagraph> getParagraphs() {
        return (List<OriginalParagraph>) getData().get("paragraphs");
    }

    public void setParagraphs(List<OriginalParagraph> paragraphs) {
        getData().put("paragraphs", paragraphs);
    }

    public Map<String, Object> getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(Map<String, Object> taskInfo) {
        this.taskInfo = taskInfo;
    }
}
