// Stand-in for the platform's delete service: deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the records that pass the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Store.find(entityName, filters, null, -1)) {
            count += Store.delete(entityName, record.getPkValue());
        }
        return count;
    }

    public static int delete(String entityName, QFilter[] filters, int option) {
        return delete(entityName, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), pks);
    }
}
