// Stand-in for the platform's permission service: a user may use every org in the store (bos_org).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeForbidden) {
        return new HasPermOrgResult(true, allOrgs());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, allOrgs());
    }

    private static List<Long> allOrgs() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.find("bos_org", null, null, -1)) {
            Object id = Store.key(org.getPkValue());
            if (id instanceof Long) {
                ids.add((Long) id);
            }
        }
        return ids;
    }
}
