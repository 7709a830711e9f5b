// Stand-in for the platform's organisation service: answers from the bos_org records in the store (an org's "parent" names its superior).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.org.model.OrgRelationParam;

/**
 * The store keeps no relations between org views, so an org reaches only itself across views, and
 * its business relations are the orgs under it.
 */
public class OrgUnitServiceHelper {
    private static final String ORG = "bos_org";

    /** The superiors of an org, nearest first, following "parent". */
    public static List<Long> getAllSuperiorOrgs(String viewType, Long orgId) {
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = Store.load(ORG, orgId);
        while (org != null && org.get("parent") != null) {
            Object parent = Store.key(org.get("parent"));
            if (!(parent instanceof Long) || superiors.contains(parent) || parent.equals(orgId)) {
                break;
            }
            superiors.add((Long) parent);
            org = Store.load(ORG, parent);
        }
        return superiors;
    }

    /** The org itself or its nearest superior marked as a company ("iscompany"); the org itself when none is. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean searchUpward) {
        DynamicObject org = Store.load(ORG, orgId);
        if (org == null) {
            return null;
        }
        DynamicObject company = org;
        List<Long> chain = new ArrayList<>();
        chain.add(orgId);
        if (searchUpward == null || searchUpward) {
            chain.addAll(getAllSuperiorOrgs(null, orgId));
        }
        for (Long id : chain) {
            DynamicObject candidate = Store.load(ORG, id);
            if (candidate != null && candidate.getBoolean("iscompany")) {
                company = candidate;
                break;
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", Store.key(company.getPkValue()));
        map.put("number", company.get("number"));
        map.put("name", company.get("name"));
        return map;
    }

    public static Long getToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        return includeSelf ? orgId : null;
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (includeSelf) {
            orgs.add(orgId);
        }
        return orgs;
    }

    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        Map<String, Object> relation = new HashMap<>();
        relation.put("orgId", new ArrayList<Long>());
        return relation;
    }

    /** The org (where included) and the orgs under it along "parent": the units it relates to. */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        List<Long> orgs = new ArrayList<>();
        if (param.isIncludeSelf() && param.getOrgId() != null) {
            orgs.add(param.getOrgId());
        }
        for (DynamicObject org : Store.find(ORG, null, null, -1)) {
            Long id = (Long) Store.key(org.getPkValue());
            if (!id.equals(param.getOrgId()) && getAllSuperiorOrgs(null, id).contains(param.getOrgId())) {
                orgs.add(id);
            }
        }
        return orgs;
    }

    public static Long getOrgForFormDefValue(OrgRelationParam param) {
        return null;
    }

    /** Whether the org is in the store. */
    public static boolean checkOrgFunction(Long orgId, String viewType) {
        return Store.exists(ORG, orgId);
    }
}
