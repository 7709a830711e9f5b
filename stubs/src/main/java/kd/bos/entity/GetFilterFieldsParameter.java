// Stand-in for the platform's options of the filterable fields of an entity.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needMulBasedataField;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setbCompatibleProductMode(boolean compatibleProductMode) {
    }

    /** Base data fields are always listed here (their id is the field's value). */
    public void setNeedBasedataIdField(boolean needBasedataIdField) {
    }

    public boolean isNeedMulBasedataField() {
        return needMulBasedataField;
    }

    public void setNeedMulBasedataField(boolean needMulBasedataField) {
        this.needMulBasedataField = needMulBasedataField;
    }
}
