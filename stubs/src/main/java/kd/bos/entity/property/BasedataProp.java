// Stand-in for the platform's base data property: a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private boolean mustInput;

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
}
