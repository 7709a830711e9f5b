// Stand-in for the platform's base data property: a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.ValueComparator;
import kd.bos.host.Store;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IValidatorHanlder {
    private String baseEntityId;
    private boolean mustInput;
    private DynamicSimpleProperty refIdProp;
    private String refIdPropName;

    public BasedataProp() {
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType type = super.getComplexType();
        return type != null || baseEntityId == null ? type : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString();
        return text.isEmpty() || "0".equals(text) ? null : value;
    }

    /** The entity a value of this field references from owner. */
    public String getBaseEntityId(DynamicObject owner) {
        return baseEntityId;
    }

    @Override
    public DynamicObject resolve(DynamicObject owner, Object pk) {
        String entity = getBaseEntityId(owner);
        return entity == null || entity.isEmpty() ? null : Store.load(entity, pk);
    }

    @Override
    public ValueComparator getValueComparator() {
        return new ValueComparator();
    }

    /** The property a referenced record shows by: its name, or its number where it has no name. */
    public IDataEntityProperty getDispProp() {
        return dispProp(getComplexType());
    }

    static IDataEntityProperty dispProp(DynamicObjectType type) {
        IDataEntityProperty property = type == null ? null : type.getProperty("name");
        if (property == null && type != null) {
            property = type.getProperty("number");
        }
        return property != null ? property : new DynamicProperty("name");
    }

    /** The text a referenced record shows as. */
    public String getDisplayValue(Object value) {
        return displayValue(value, getDispProp());
    }

    static String displayValue(Object value, IDataEntityProperty dispProp) {
        if (!(value instanceof DynamicObject)) {
            return value == null ? "" : value.toString();
        }
        DynamicObject record = (DynamicObject) value;
        Object text = record.containsProperty(dispProp.getName()) ? record.get(dispProp.getName()) : null;
        text = text instanceof ILocaleString ? ((ILocaleString) text).getLocaleValue() : text;
        return text == null ? "" : text.toString();
    }

    /** A new property to hold the referenced record's id beside this field. */
    public DynamicSimpleProperty createRefIDProp() {
        return new DynamicSimpleProperty(getName() + "_id", Long.class, 0L);
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
