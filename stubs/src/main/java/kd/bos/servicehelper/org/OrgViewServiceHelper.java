// Stand-in for the platform's org view service: the user may use every org in the store (bos_org).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgViewServiceHelper {
    public static List<Map<String, String>> getAllPermissionOrgs(String entityName, String viewType) {
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject org : Store.find("bos_org", null, null, -1)) {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(org.getPkValue()));
            map.put("number", org.getString("number"));
            map.put("name", org.getString("name"));
            orgs.add(map);
        }
        return orgs;
    }
}
