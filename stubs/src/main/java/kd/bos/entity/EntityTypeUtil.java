// Stand-in for the platform's entity type helper: the filterable fields of the head and entries.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        collect(type, false, fields);
        return fields;
    }

    public List<FilterField> getFilterFields(GetFilterFieldsParameter parameter) {
        List<FilterField> fields = new ArrayList<>();
        collect(parameter.getEntityType(), parameter.isNeedMulBasedataField(), fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, boolean mulBasedata, List<FilterField> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect(((EntryProp) property).getItemType(), mulBasedata, fields);
            } else if (property instanceof FieldProp || property instanceof BasedataProp
                    || mulBasedata && property instanceof MulBasedataProp) {
                fields.add(new FilterField(property));
            }
        }
    }
}
