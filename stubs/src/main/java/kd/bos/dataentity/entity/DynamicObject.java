// Stand-in for the platform's DynamicObject: values held by property name, typed by a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject extends DataEntityBase {
    private static final String REF_ID = "_id";
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? values.get("id") : get(pk);
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        DynamicComplexProperty ref = refProperty(name);
        if (ref != null) {
            Object value = values.get(ref.getName());
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        if (type.isOpen() || values.containsKey(name)) {
            // an open type's "<field>_id": the id of the object held under <field>
            Object held = name.endsWith(REF_ID) ? values.get(name.substring(0, name.length() - REF_ID.length())) : null;
            return held instanceof DynamicObject ? ((DynamicObject) held).getPkValue() : values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) instanceof DynamicComplexProperty) {
            DynamicObject target = (DynamicObject) get(name.substring(0, dot));
            return target == null ? null : target.get(name.substring(dot + 1));
        }
        throw new IllegalArgumentException("Property " + name + " is not in " + type.getName());
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal));
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty dp = (DynamicProperty) property;
        String name = dp.getName();
        Object value = values.get(name);
        if (value == null && !values.containsKey(name) || value == null && dp instanceof DynamicCollectionProperty) {
            if (dp instanceof DynamicCollectionProperty) {
                value = ((DynamicCollectionProperty) dp).newCollection(this);
                values.put(name, value);
            } else {
                value = dp.getDefaultValue();
                if (value instanceof Map) {
                    values.put(name, value);
                }
            }
        } else if (value != null && dp instanceof DynamicComplexProperty && !(value instanceof DynamicObject)) {
            DynamicObject ref = ((DynamicComplexProperty) dp).resolve(this, value);
            if (ref != null) {
                values.put(name, ref);
            }
            value = ref;
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            DynamicComplexProperty ref = refProperty(name);
            if (ref != null) {
                values.put(ref.getName(), value);
                return;
            }
            if (!type.isOpen()) {
                throw new IllegalArgumentException("Property " + name + " is not in " + type.getName());
            }
            property = type.addProperty(new DynamicSimpleProperty(name, Object.class, null));
        }
        set(property, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty dp = (DynamicProperty) property;
        Object converted = dp.convert(value);
        if (converted instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) converted).setParent(this);
        }
        values.put(dp.getName(), converted);
        if (dp.getOrdinal() >= 0) {
            state.setDirty(dp.getOrdinal(), true);
        }
    }

    /** The referenced object's id under "<field>_id", as the platform keeps it beside a base data field. */
    private DynamicComplexProperty refProperty(String name) {
        if (!name.endsWith(REF_ID)) {
            return null;
        }
        DynamicProperty property = type.getProperty(name.substring(0, name.length() - REF_ID.length()));
        return property instanceof DynamicComplexProperty ? (DynamicComplexProperty) property : null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        // an open type (platform data without metadata, e.g. an org's name) holds plain text
        return value instanceof String ? new LocaleString((String) value) : (ILocaleString) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
