// Stand-in for the platform's question about related organisations: from which organisation, along which views (e.g.
package kd.bos.org.model;

/**
 * "15" to "01"), in which direction ("toorg"/"fromorg"), itself included or not.
 */
public class OrgRelationParam {
    private Long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType;
    private boolean includeSelf;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }
}
