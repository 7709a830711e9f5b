/*
 * Exposes the "clauses" entry of the data map inherited from Result as a list of string-keyed
 * maps, cast unchecked on read.
 */
package kd.conc.conbs.common.pojo.inspect.result;

import java.util.List;
import java.util.Map;

import kd.conc.conbs.common.pojo.Result;

public class ClauseInspectResult extends Result {
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getClauses() {
        return (List<Map<String, Object>>) getData().get("clauses");
    }

    public void setClauses(List<Map<String, Object>> clauses) {
        getData().put("clauses", clauses);
    }
}
