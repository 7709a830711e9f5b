// Stand-in for the platform's save service: writes records to the in-memory store, no operation plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
