// Stand-in for the platform's base data service.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * The platform assigns new base data to the organisations that use it; this stand-in keeps no such
 * assignments, so the handler has no work, every org may use all base data (no filter), several
 * orgs the records their main organisation field names; an org's accounting settings are its
 * record's "basecurrency" (the base currency).
 */
public class BaseDataServiceHelper {
    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }

    /** Every org may use all base data: a filter that lets every record through. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1=1");
    }

    /** The records the organisations may use: those their main organisation field names; null where the entity has none. */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSelf) {
        String mainOrg = EntityMetadataCache.getDataEntityType(entityName).getMainOrg();
        return mainOrg == null ? null : new QFilter(mainOrg + ".id", "in", orgIds);
    }

    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = kd.bos.host.Store.load("bos_org", orgId);
        Object currency = org == null ? null : org.get("basecurrency");
        if (currency != null) {
            info.put("baseCurrencyID", (Long) kd.bos.host.Store.key(currency));
        }
        return info;
    }
}
