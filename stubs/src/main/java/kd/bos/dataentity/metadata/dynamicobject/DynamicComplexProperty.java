// Stand-in for the platform's complex property: a reference to one object of another type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** The object referenced from owner by a value held as its id; null where none is found. */
    public DynamicObject resolve(DynamicObject owner, Object pk) {
        return null;
    }
}
