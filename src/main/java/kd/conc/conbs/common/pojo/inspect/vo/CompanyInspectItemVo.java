package kd.conc.conbs.common.pojo.inspect.vo;

import java.util.List;

public class CompanyInspectItemVo extends InspectItemVo {
    private String level;//问题级别
    private List<Risk> risks;//风险明细

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public List<Risk> getRisks() {
        return risks;
    }

    public void setRisks(List<Risk> risks) {
        this.risks = risks;
    }
}
