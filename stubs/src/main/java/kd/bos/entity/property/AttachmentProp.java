// Stand-in for the platform's attachment property: rows referencing bd_attachment records.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp(String name, DynamicObjectType itemType) {
        super(name, itemType, "bd_attachment");
        // the table that links the field's rows to their files
        setAlias("tk_" + name);
    }
}
