package kd.conc.conbs.common.pojo.inspect.param;

import java.util.List;
import java.util.Map;

public class ClauseInspectParam extends InspectParam {
    // 模板文件下载路径
    private String url;
    // 红线条款信息
    private List<Map<String, String>> clauses;

    public ClauseInspectParam(String taskId) {
        super(taskId);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<Map<String, String>> getClauses() {
        return clauses;
    }

    public void setClauses(List<Map<String, String>> clauses) {
        this.clauses = clauses;
    }
}
