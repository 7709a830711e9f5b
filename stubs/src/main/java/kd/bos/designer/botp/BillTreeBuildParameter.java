// Stand-in for the platform's options of a bill's field tree: the kinds of field left out and the primary key.
package kd.bos.designer.botp;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private boolean includePKField = true;
    private Set<Class<?>> forbidClassType = new HashSet<>();
    private Set<Class<?>> forbidRefPropFieldTypes = new HashSet<>();

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** Only stored fields are listed; every field of the metadata is stored. */
    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public Set<Class<?>> getForbidClassType() {
        return forbidClassType;
    }

    public void setForbidClassType(Set<Class<?>> forbidClassType) {
        this.forbidClassType = forbidClassType;
    }

    public Set<Class<?>> getForbidRefPropFieldTypes() {
        return forbidRefPropFieldTypes;
    }

    public void setForbidRefPropFieldTypes(Set<Class<?>> forbidRefPropFieldTypes) {
        this.forbidRefPropFieldTypes = forbidRefPropFieldTypes;
    }
}
