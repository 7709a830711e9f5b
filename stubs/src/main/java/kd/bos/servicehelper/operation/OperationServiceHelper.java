// Stand-in for the platform's operation service: runs an operation through the stand-in's operations.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operateKey, entityName, dataEntities, option);
    }

    /** Runs the operation on the stored records with these ids. */
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = Store.load(entityName, pk);
            if (record != null) {
                records.add(record);
            }
        }
        return Operations.execute(operateKey, entityName, records.toArray(new DynamicObject[0]), option);
    }
}
