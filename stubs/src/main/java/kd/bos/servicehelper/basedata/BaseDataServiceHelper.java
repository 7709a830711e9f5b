// Stand-in for the platform's base data service. The platform assigns new base data to the
// organisations that use it; this stand-in keeps no such assignments, so the handler has no work.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {
    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }
}
