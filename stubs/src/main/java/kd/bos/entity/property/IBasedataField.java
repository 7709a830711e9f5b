// Stand-in for the platform's mark of a field that references base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IBasedataField {
    DynamicObjectType getComplexType();
}
