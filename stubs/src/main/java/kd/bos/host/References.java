// Part of the stand-in platform.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Finds the stored records that reference a record through a base data field, by scanning every
 * entity the metadata describes.
 */
public final class References {
    private References() {
    }

    public static boolean isReferenced(String entityName, Object pk) {
        for (String id : Meta.ids()) {
            List<String> paths = new ArrayList<>();
            paths(Meta.type(id), entityName, "", paths);
            for (String path : paths) {
                if (!Store.query(id, "id", new QFilter[] {new QFilter(path, "=", pk)}, null, 1).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The paths of the base data fields of the type (and its entries) that reference the entity. */
    private static void paths(DynamicObjectType type, String entityName, String prefix, List<String> paths) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof BasedataProp && entityName.equals(((BasedataProp) property).getBaseEntityId())) {
                paths.add(prefix + property.getName());
            } else if (property instanceof EntryProp) {
                paths(((EntryProp) property).getItemType(), entityName, prefix + property.getName() + ".", paths);
            }
        }
    }
}
