/*
 * Finds which framework agreements, filtered by conmprop, billstatus "C" and matching contform, a
 * main contract may use, based on each agreement's "orgscope": "A" means only the agreement's own
 * signing org, "B" means the orgs listed in its scope entries with optional children, "C" means
 * all orgs. getFrameIdList runs one getFrameInfo query per scope and concatenates the ids. For the
 * contract and the agreement, "own org" is the signing party chosen by "selfposition" in
 * getSelfOrg. isInOrgScope applies the same three rules to one org and one agreement.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.enums.ContractPropEnum;

/**
 * 框架协议使用组织辅助类
 *
 */
public class ConFrameOrgScopeHelper {

    /**
     * 获取可用框架协议id
     *
     * @param dataEntity 主合同
     * @return
     */
    public static List<Long> getFrameIdList(DynamicObject dataEntity) {
        // 1、算自己组织产生的
        List<Long> frameIdList = buildSelfOrgFrameIdList(dataEntity);
        // 2、算上、下级机构产生的
        frameIdList.addAll(buildDefOrgFrameIdList(dataEntity));
        // 3、算全部组织的
        frameIdList.addAll(buildAllOrgFrameIdList(dataEntity));

        // Ids come in scope order A, B, C; since each query filters on one orgscope value, no id
        // appears in two of the lists.
        return frameIdList;
    }

    /**
     * A null org is never in scope.
     */
    public static Boolean isInOrgScope(Long orgId, DynamicObject frameEntity) {
        if (orgId == null) {
            return false;
        }
        String orgScope = frameEntity.getString("orgscope");
        // Scope "A" matches only the agreement's own signing org; without one the result is false.
        if ("A".equals(orgScope)) {
            DynamicObject selfOrg = getSelfOrg(frameEntity);
            if (selfOrg == null) {
                return false;
            }
            return orgId.equals(selfOrg.getPkValue());
        } else if ("B".equals(orgScope)) {
            // 上级机构
            List<Long> allSuperiorOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgId);
            // The org's superiors, with the org itself added, form the set a row that includes
            // children may match.
            if (ObjectUtils.isEmpty(allSuperiorOrgIds)) {
                allSuperiorOrgIds = new ArrayList<>(1);
            }
            // Adding the org itself lets a row naming this exact org match when it includes
            // children, e.g. org 30 with superiors 10 and 20 gives [10, 20, 30].
            allSuperiorOrgIds.add(orgId);
            DynamicObjectCollection orgScopeEntry = frameEntity.getDynamicObjectCollection("orgscopeentry");
            // The first matching row decides; rows with no "apporg" are ignored. With the set
            // above, an including-children row for org 10 matches, while a row for org 20 without
            // children does not.
            for (DynamicObject entryRow : orgScopeEntry) {
                // 机构大于当前机构同时包下级都可见
                DynamicObject appOrg = entryRow.getDynamicObject("apporg");
                boolean includeChildren = entryRow.getBoolean("includechildren");
                if (appOrg != null) {
                    Long appOrgId = (Long) appOrg.getPkValue();
                    if (includeChildren) {
                        if (allSuperiorOrgIds.contains(appOrgId)) {
                            return true;
                        }
                    } else {
                        if (orgId.equals(appOrgId)) {
                            return true;
                        }
                    }
                }
            }
            // Any other scope value, including null, is treated as open to all orgs.
            return false;
        } else {
            // 全部
            return true;
        }
    }

    /**
     * 获取使用组织为全部的框架协议id
     * orgscope=C
     *
     * @param dataEntity 主合同
     * @return List<Long>
     */
    private static List<Long> buildAllOrgFrameIdList(DynamicObject dataEntity) {
        // Scope "C" agreements are taken without any org check; an empty result gives an empty
        // list.
        DynamicObject[] frameInfo = getFrameInfo(dataEntity, "C");
        if (ObjectUtils.isEmpty(frameInfo)) {
            return new ArrayList<>(1);
        }
        List<Long> frameIdList = new ArrayList<>(frameInfo.length);
        // 全部部分不考虑组织--直接取出来
        for (DynamicObject frameEntity : frameInfo) {
            // 拼 id 集合
            frameIdList.add((Long) frameEntity.getPkValue());
        }
        return frameIdList;
    }

    /**
     * 获取使用组织为上下级机构的框架协议id
     * orgscope=B
     *
     * @param dataEntity 主合同
     * @return List<Long>
     */
    private static List<Long> buildDefOrgFrameIdList(DynamicObject dataEntity) {
        // When the contract has no own signing org, no scope "B" agreement is returned.
        DynamicObject[] frameInfo = getFrameInfo(dataEntity, "B");
        if (ObjectUtils.isEmpty(frameInfo)) {
            return new ArrayList<>(1);
        }
        List<Long> frameIdList = new ArrayList<>(frameInfo.length);

        DynamicObject selfOrg = getSelfOrg(dataEntity);
        if (selfOrg != null) {
            Long selfOrgId = (Long) selfOrg.getPkValue();
            // 考虑上下级组织
            addOrgFrameIdList(frameIdList, Arrays.stream(frameInfo).collect(Collectors.toList()), selfOrgId);
        }
        return frameIdList;
    }

    /**
     * 获取使用组织为本级机构的框架协议id
     * orgscope=A
     *
     * @param dataEntity 主合同
     * @return List<Long>
     */
    private static List<Long> buildSelfOrgFrameIdList(DynamicObject dataEntity) {
        // An agreement is kept only when its own signing org equals the contract's; if either side
        // has none, it is skipped.
        DynamicObject[] frameInfo = getFrameInfo(dataEntity, "A");
        if (ObjectUtils.isEmpty(frameInfo)) {
            return new ArrayList<>(1);
        }
        List<Long> frameIdList = new ArrayList<>(frameInfo.length);

        DynamicObject selfOrg = getSelfOrg(dataEntity);
        if (selfOrg != null) {
            Long selfOrgId = (Long) selfOrg.getPkValue();
            for (DynamicObject frameEntity : frameInfo) {
                // 纯自身组织，判断框架协议所属机构
                DynamicObject selfFrameOrg = getSelfOrg(frameEntity);
                if (selfFrameOrg != null) {
                    if (selfOrgId.equals(selfFrameOrg.getPkValue())) {
                        // 自己--相同包括自己
                        frameIdList.add((Long) frameEntity.getPkValue());
                    }
                }
            }
        }
        return frameIdList;
    }

    /**
     * Adds each agreement whose scope entries match selfOrgId by the same rules as isInOrgScope's
     * "B" branch.
     */
    private static void addOrgFrameIdList(List<Long> frameIdList, List<DynamicObject> defOrgFrameList, Long selfOrgId) {
        if (ObjectUtils.isEmpty(defOrgFrameList)) {
            return;
        }

        // Built once for all agreements and extended with selfOrgId itself, so rows that include
        // children also match the org's own id.
        List<Long> allSuperiorOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("15", selfOrgId);
        if (ObjectUtils.isEmpty(allSuperiorOrgIds)){
            allSuperiorOrgIds = new ArrayList<>(1);
        }
        allSuperiorOrgIds.add(selfOrgId);

        // Each agreement is added at most once, because the loop over its rows breaks on the first
        // match.
        for (DynamicObject frameEntity : defOrgFrameList) {
            // 机构界面数据
            DynamicObjectCollection orgScopeEntry = frameEntity.getDynamicObjectCollection("orgscopeentry");
            for (DynamicObject entryRow : orgScopeEntry) {
                DynamicObject appOrg = entryRow.getDynamicObject("apporg");
                boolean includeChildren = entryRow.getBoolean("includechildren");
                if (appOrg == null) {
                    continue;
                }
                Long appOrgId = (Long) appOrg.getPkValue();
                if (includeChildren) {
                    // 上下级都可见
                    if (allSuperiorOrgIds.contains(appOrgId)) {
                        frameIdList.add((Long) frameEntity.getPkValue());
                        // 找到就跳过当前框架协议机构集合循环
                        break;
                    }
                } else {
                    // 包括自己
                    if (selfOrgId.equals(appOrgId)) {
                        frameIdList.add((Long) frameEntity.getPkValue());
                        // 找到就跳过当前框架协议机构集合循环
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps "selfposition" A to D onto fields "parta" to "partd"; an empty or other value returns
     * null.
     */
    public static DynamicObject getSelfOrg(DynamicObject dataEntity) {
        // 根据我方位置取对应的签约方，取不到时返回null
        DynamicObject selfOrg = null;
        String selfPosition = dataEntity.getString("selfposition");
        if (StringUtils.isNotEmpty(selfPosition)) {
            switch (selfPosition) {
                case "A":
                    selfOrg = dataEntity.getDynamicObject("parta");
                    break;
                case "B":
                    selfOrg = dataEntity.getDynamicObject("partb");
                    break;
                case "C":
                    selfOrg = dataEntity.getDynamicObject("partc");
                    break;
                case "D":
                    selfOrg = dataEntity.getDynamicObject("partd");
                    break;
                default:
                    break;
            }
        }
        return selfOrg;
    }

    /**
     * 按照使用范围查询框架协议
     *
     * @param dataEntity 主合同
     * @param orgScopeEnum 框架协议使用范围
     * @return 框架协议
     */
    private static DynamicObject[] getFrameInfo(DynamicObject dataEntity, String orgScopeEnum) {
        // 状态已审核、自己是框架协议、指定使用范围
        QFilter qFilter = new QFilter("conmprop", "=", ContractPropEnum.FRAMEAGREEMENT.getValue()).and("billstatus", "=", "C");
        // Only a null form skips the filter; an empty string still filters on contform = "".
        String contForm = dataEntity.getString("contform");
        if (contForm != null){
            qFilter.and("contform", "=", contForm);
        }
        qFilter.and("orgscope", "=", orgScopeEnum);
        // Loads only the fields the checks read: the party fields and "selfposition" for
        // getSelfOrg, and the scope entry rows for the "B" matching.
        return BusinessDataServiceHelper.load("mscon_contract",
            "id,selfposition,parta,partb,partc,partd,orgscope,orgscopeentry.entryid,orgscopeentry.apporg,orgscopeentry.includechildren",
            new QFilter[] {qFilter});
    }

}
