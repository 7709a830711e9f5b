/*
 * Bundles the inputs for inspecting a list of Subject objects against one record: an entity
 * string, bill and org ids typed as Object, and the subjects, on top of the task id handed to
 * InspectParam.
 */
package kd.conc.conbs.common.pojo.inspect.param;

import java.util.List;

import kd.conc.conbs.common.pojo.inspect.Subject;

public class SubjectInspectParam extends InspectParam {
    private String entity;
    private Object billId;
    private Object orgId;
    private List<Subject> subjects;

    /**
     * Only the task id is required; every other field stays null until its setter runs.
     */
    public SubjectInspectParam(String taskId) {
        super(taskId);
    }

    public List<Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Subject> subjects) {
        this.subjects = subjects;
    }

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
}
