// Stand-in for the platform's multi-select base data property: rows whose "fbasedataid" references a record.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.ValueComparator;

public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField, IValidatorHanlder {
    private String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Whether a value is required: never, for the stand-in's multi-select fields. */
    public boolean isMustInput() {
        return false;
    }

    @Override
    public ValueComparator getValueComparator() {
        return new ValueComparator();
    }

    /** The type of the records the rows reference. */
    @Override
    public DynamicObjectType getComplexType() {
        return baseEntityId == null ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public IDataEntityProperty getDispProp() {
        return BasedataProp.dispProp(getComplexType());
    }

    /** The texts of the referenced records, joined by ";". */
    public String getDisplayValue(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value == null ? "" : value.toString();
        }
        List<String> texts = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) value) {
            texts.add(BasedataProp.displayValue(row.get("fbasedataid"), getDispProp()));
        }
        return String.join(";", texts);
    }

    @Override
    public DynamicObjectCollection newCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }
}
