package kd.conc.conbs.common.pojo.inspect.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomInspectItemVo extends InspectItemVo {
    private String level;//问题级别
    private String innerHtml;//审查结果说明
    private String srcInnerHtml;//原文位置
    private List<Map<String, Object>> positions;

    public CustomInspectItemVo() {
        this.positions = new ArrayList<>();
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getInnerHtml() {
        return innerHtml;
    }

    public void setInnerHtml(String innerHtml) {
        this.innerHtml = innerHtml;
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
