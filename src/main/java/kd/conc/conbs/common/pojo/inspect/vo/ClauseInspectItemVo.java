/*
 * Describes one clause finding: a level, an explanation, target and source inner-HTML strings, and
 * a list of position maps that grows one entry at a time.
 */
package kd.conc.conbs.common.pojo.inspect.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClauseInspectItemVo extends InspectItemVo {
    private String level;//问题级别
    private String explain;//问题说明
    private String trgInnerHtml;//修改建议位置
    private String srcInnerHtml;//原文位置
    private List<Map<String, Object>> positions;

    /**
     * The list is created here so addPositions can append without a null check; there is no
     * setter, so it is never replaced.
     */
    public ClauseInspectItemVo() {
        this.positions = new ArrayList<>();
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

    public String getTrgInnerHtml() {
        return trgInnerHtml;
    }

    public void setTrgInnerHtml(String trgInnerHtml) {
        this.trgInnerHtml = trgInnerHtml;
    }

    public String getSrcInnerHtml() {
        return srcInnerHtml;
    }

    public void setSrcInnerHtml(String srcInnerHtml) {
        this.srcInnerHtml = srcInnerHtml;
    }

    /**
     * Returns the live list, not a copy, so the caller can add to it directly.
     */
    public List<Map<String, Object>> getPositions() {
        return positions;
    }

    public void addPositions(Map<String, Object> position) {
        this.positions.add(position);
    }

}
