/*
 * Inspect item for red-line clauses: a list of clause maps and a template download url on top of
 * the shared InspectItem fields. fromJsonString restores it when the tool is CLAUSE.
 */
package kd.conc.conbs.common.pojo.inspect.item;

import java.util.List;
import java.util.Map;

/**
 * 红线条款审查项
 */
public class ClauseInspectItem extends InspectItem {
    // 红线条款信息
    private List<Map<String, String>> clauses;
    // 模板文件下载路径
    private String url;

    public List<Map<String, String>> getClauses() {
        return clauses;
    }

    public void setClauses(List<Map<String, String>> clauses) {
        this.clauses = clauses;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
