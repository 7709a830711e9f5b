/*
 * Describes one contract counterparty by name, entity type and signing role, all null until set.
 * The accessors are named getSubjectType and getSubjectRole rather than after the fields, so
 * bean-style mapping sees properties subjectType and subjectRole.
 */
package kd.conc.conbs.common.pojo.inspect;

/*
 * 相对方主体实体
 */
public class Subject {
    // 主体名称
    private String subjectName;
    // 主体实体类型
    private SubjectEntityType subjectEntityType;
    // 主体角色
    private SignRole signRole;

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public SubjectEntityType getSubjectType() {
        return subjectEntityType;
    }

    public void setSubjectType(SubjectEntityType subjectEntityType) {
        this.subjectEntityType = subjectEntityType;
    }

    public SignRole getSubjectRole() {
        return signRole;
    }

    public void setSubjectRole(SignRole signRole) {
        this.signRole = signRole;
    }
}
