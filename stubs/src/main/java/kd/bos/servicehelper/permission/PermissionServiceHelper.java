// Stand-in for the platform's permission service: a user may use the orgs its record lists in "permorgs", or every org in the store (bos_org) where it lists none.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Who;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeForbidden) {
        return permOrgs(userId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return permOrgs(userId);
    }

    private static HasPermOrgResult permOrgs(long userId) {
        Set<String> granted = Who.permOrgs(Store.load("bos_user", userId));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.find("bos_org", null, null, -1)) {
            Object id = Store.key(org.getPkValue());
            if (id instanceof Long && (granted == null || granted.contains(id.toString()))) {
                ids.add((Long) id);
            }
        }
        return new HasPermOrgResult(granted == null, ids);
    }
}
