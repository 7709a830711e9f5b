package kd.conc.conbs.common.pojo.inspect.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LLMInspectItemVo extends InspectItemVo {
    private boolean ignore;//是否忽略
    private String level;//问题级别
    private String explain;//问题说明
    private String suggest;//修改建议
    private String srcInnerHtml;//原文位置
    private List<Map<String, Object>> positions;

    public LLMInspectItemVo() {
        this.positions = new ArrayList<>();
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    public String getSrcInnerHtml() {
        return srcInnerHtml;
    }

    public void setSrcInnerHtml(String srcInnerHtml) {
        this.srcInnerHtml = srcInnerHtml;
    }

    public List<Map<String, Object>> getPositions() {
        return positions;
    }

    public void addPosition(Map<String, Object> position) {
        this.positions.add(position);
    }
}
