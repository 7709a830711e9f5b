package kd.conc.conbs.common.pojo.inspect.result;

import java.util.List;
import java.util.Map;

import kd.conc.conbs.common.pojo.Result;

public class SubjectInspectResult extends Result {

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getSubjectResults() {
        return (List<Map<String, Object>>) getData().get("subjectResults");
    }

    public void setSubjectResults(List<Map<String, Object>> subjectResults) {
        getData().put("subjectResults", subjectResults);
    }
}
