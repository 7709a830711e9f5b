// Stand-in for the platform's DynamicObjectType: a named set of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * An open type takes any property that is set on it.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private DynamicPropertyCollection properties = new DynamicPropertyCollection();
    private Map<String, DynamicProperty> byName = new HashMap<>();
    private DynamicProperty primaryKey;
    private IDataEntityType parent;
    private boolean open;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /** Adds a property at the end (or replaces the one of the same name) and returns it. */
    public <T extends DynamicProperty> T addProperty(T property) {
        DynamicProperty old = getProperty(property.getName());
        if (old != null) {
            properties.set(old.getOrdinal(), property);
            property.setOrdinal(old.getOrdinal());
        } else {
            property.setOrdinal(properties.size());
            properties.add(property);
        }
        property.setParent(this);
        byName.put(property.getName().toLowerCase(), property);
        return property;
    }

    /** A copy with copies of the properties, which can be changed without touching this type. */
    @Override
    public Object clone() {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new DynamicPropertyCollection();
            copy.byName = new HashMap<>();
            for (Object property : properties) {
                DynamicProperty propertyCopy = (DynamicProperty) ((DynamicProperty) property).clone();
                kd.bos.host.Meta.copyRunDefault((DynamicProperty) property, propertyCopy);
                copy.addProperty(propertyCopy);
                if (property == primaryKey) {
                    copy.primaryKey = propertyCopy;
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
