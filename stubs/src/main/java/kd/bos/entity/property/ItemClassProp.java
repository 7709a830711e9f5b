// Stand-in for the platform's multi-type base data property: the entity it references is the value of its type field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    public String getBaseEntityId(DynamicObject owner) {
        return owner == null ? null : owner.getString(typePropName);
    }
}
