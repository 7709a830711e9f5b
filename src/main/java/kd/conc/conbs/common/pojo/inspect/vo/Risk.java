package kd.conc.conbs.common.pojo.inspect.vo;

import java.util.Map;

/**
 * 企业信息审查的风险明细
 */
public class Risk {
    private String riskId;
    private int riskSeq;
    private String status;
    private String level;
    private boolean clickable;
    private String content;
    private Map<String, Object> linkData;

    public String getRiskId() {
        return riskId;
    }

    public void setRiskId(String riskId) {
        this.riskId = riskId;
    }

    public int getRiskSeq() {
        return riskSeq;
    }

    public void setRiskSeq(int riskSeq) {
        this.riskSeq = riskSeq;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, Object> getLinkData() {
        return linkData;
    }

    public void setLinkData(Map<String, Object> linkData) {
        this.linkData = linkData;
    }
}
