// Stand-in for the platform's options of a property tree: the kinds of property left out, and the primary key.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class PropTreeBuildOption {
    private final List<Class<?>> invalidClassTypes = new ArrayList<>();
    private boolean includePKField = true;

    public void addInvalidClassTypes(Class<?> type) {
        invalidClassTypes.add(type);
    }

    /** Whether a property of this class is left out of the tree. */
    public boolean isInvalid(Class<?> type) {
        return invalidClassTypes.stream().anyMatch(t -> t.isAssignableFrom(type));
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    /**
     * The entity name is ignored in this stub, whereas the platform's option keeps it for the
     * builder.
     */
    public void setCurrentEntity(String currentEntity) {
    }

    /** Only stored fields are listed; every field of the metadata is stored. */
    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
    }
}
