// Stand-in for the platform's DynamicObject JSON serializer.
package kd.bos.dataentity.serialization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The simple properties as a JSON object (multi-language text as its current text), base data as
 * their ids ({"id": id} where complex properties are serialized); entries are left out.
 */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean serializeComplexProperty = true;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    public String serializeToString(DynamicObject dataEntity, Object option) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : binder.getType().getProperties()) {
            if (property instanceof DynamicCollectionProperty
                    || binder.isOnlyDbProperty() && ((DynamicProperty) property).isDbIgnore()) {
                continue;
            }
            String name = property.getName();
            if (property instanceof DynamicComplexProperty) {
                Object ref = dataEntity.get(name + "_id");
                map.put(name, serializeComplexProperty ? Collections.singletonMap("id", ref) : ref);
                continue;
            }
            Object value = dataEntity.get(property);
            map.put(name, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
        }
        return JSON.toJSONString(map);
    }

    /** Sets the properties that the map names on the record. */
    public void deserializeFromMap(Map<String, Object> values, DynamicObject dataEntity) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            DynamicProperty property = binder.getType().getProperty(value.getKey());
            if (property != null && !(property instanceof DynamicCollectionProperty)) {
                dataEntity.set(property, property instanceof DynamicComplexProperty ? value.getValue() : property.convert(value.getValue()));
            }
        }
    }
}
