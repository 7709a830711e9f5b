// Stand-in for the platform's entity type: a DynamicObjectType built from form metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The field properties of this type (not its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** A property of this type, or of an entry or sub-entry under it, by name. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityProperty found = find(((EntryProp) p).getItemType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
