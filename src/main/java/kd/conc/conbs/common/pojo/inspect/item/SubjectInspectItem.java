package kd.conc.conbs.common.pojo.inspect.item;

import java.util.List;

import kd.conc.conbs.common.pojo.inspect.Subject;

/**
 * 相对方审查项
 */
public class SubjectInspectItem extends InspectItem {
    // 相对方所在单据的实体
    private String entity;
    // 相对方所在单据的id
    private Object billId;
    // 单据的主组织id
    private Object orgId;
    // 相对方主体
    private List<Subject> subjects;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public Object getOrgId() {
        return orgId;
    }

    public void setOrgId(Object orgId) {
        this.orgId = orgId;
    }

    public List<Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Subject> subjects) {
        this.subjects = subjects;
    }
}
