// Stand-in for the platform's save service: writes records to the in-memory store, or through the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }

    /** Saves through the entity's save operation, with its plug-ins and validators. */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute("save", entityNumber, dataEntities, option);
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
