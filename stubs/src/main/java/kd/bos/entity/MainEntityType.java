// Stand-in for the platform's main entity type: the head of a form's data, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** A property of the head, or of an entry or sub-entry, by name. */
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

    /** The head and every entry and sub-entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collect(this, entities);
        return entities;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getItemType();
                entities.put(rowType.getName(), (EntityType) rowType);
                collect(rowType, entities);
            }
        }
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
