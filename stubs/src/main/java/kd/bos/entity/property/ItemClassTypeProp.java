// Stand-in for the platform's type property of a multi-type base data field: the entities it may name.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassTypeProp extends ComboProp {
    private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();
    private List<String> baseEntityIds = new ArrayList<>();

    public Map<String, DynamicObjectType> getItemTypes() {
        return itemTypes;
    }

    public void setItemType(DynamicObjectType type) {
        itemTypes.put(type.getName(), type);
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
