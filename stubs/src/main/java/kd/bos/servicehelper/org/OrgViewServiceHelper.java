// Stand-in for the platform's org view service.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * A user may use the orgs that the user's record lists in "permorgs" (ids, comma-separated), or
 * every org in the store (bos_org) where it lists none.
 */
public class OrgViewServiceHelper {
    public static List<Map<String, String>> getAllPermissionOrgs(long userId, String entityName, String viewType) {
        List<Map<String, String>> orgs = new ArrayList<>();
        java.util.Set<String> granted = kd.bos.host.Who.permOrgs(Store.load("bos_user", userId));
        for (DynamicObject org : Store.find("bos_org", null, null, -1)) {
            if (granted != null && !granted.contains(String.valueOf(org.getPkValue()))) {
                continue;
            }
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(org.getPkValue()));
            map.put("number", org.getString("number"));
            map.put("name", org.getString("name"));
            orgs.add(map);
        }
        return orgs;
    }
}
