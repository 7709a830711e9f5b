// Stand-in for the platform's base data service. The platform assigns new base data to the
// organisations that use it; this stand-in keeps no such assignments, so the handler has no work,
// every org may use all base data (no filter) and no org has accounting settings.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }

    /** Every org may use all base data: a filter that lets every record through. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1=1");
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSelf) {
        return null;
    }

    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        return new HashMap<>();
    }
}
