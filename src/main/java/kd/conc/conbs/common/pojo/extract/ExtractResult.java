/*
 * Holds extraction output in two maps, one for body-text values and one for table values. Each key
 * maps to a list, so one key can carry several hits, and both maps are null until set.
 */
package kd.conc.conbs.common.pojo.extract;

import java.util.List;
import java.util.Map;

public class ExtractResult {
    // 正文抽取结果
    private Map<String, List<String>> textValues;
    // 表格抽取结果
    private Map<String, List<String>> tableValues;

    public Map<String, List<String>> getTextValues() {
        return textValues;
    }

    public void setTextValues(Map<String, List<String>> textValues) {
        this.textValues = textValues;
    }

    public Map<String, List<String>> getTableValues() {
        return tableValues;
    }

    public void setTableValues(Map<String, List<String>> tableValues) {
        this.tableValues = tableValues;
    }
}
