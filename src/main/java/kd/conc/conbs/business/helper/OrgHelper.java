/*
 * Wraps the platform's organization, user and permission service helpers, adding null guards and
 * small compositions on top of them. Permission lookups go through getHasPermissionOrgs, which
 * falls back to the current user and parses the returned id strings into Longs;
 * checkHasPermissionOrg and getDefaultOrg build on that list. The relation queries share
 * buildOrgRelationParam to fill an OrgRelationParam from an org id, two view types and a
 * direction. Department validation combines getAllToOrg with view types "15" and "01", the user's
 * main department and a freeze lookup in bos_org_structure, while getOrgBaseCurrencyId climbs to
 * parent companies recursively.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 * 组织相关查询封装类
 */
public class OrgHelper {
	
	/**
	 * 根据组织 获取公司(会计主体,法人)
	 * @param orgId 组织Id
	 * @param isBizUnit 是否只查询业务单元
	 * @param isSerrchUpward 是否向上查询(true:查询上级业务单元，false:查询自身或上级业务单元)
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId,Boolean isBizUnit,Boolean isSerrchUpward){
		return OrgUnitServiceHelper.getCompanyByOrg(orgId, isBizUnit, isSerrchUpward);
	}
	

	/**
	 * 根据不同的视图找目标组织id
	 * @param fromOrgType 查找的原始viewtype
	 * @param toOrgType 查找的目标viewtype
	 * @param fromOrgId 原始组织Id
	 * @param isIncludeFromOrgSelf 是否包含自身(true:包含自身,false:不包含)
	 */
	public static Long getToOrg(String fromOrgType,String toOrgType,Long fromOrgId,boolean isIncludeFromOrgSelf){
		return OrgUnitServiceHelper.getToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
	}
	
	/**
	 * 根据不同的视图找所有的目标组织id
	 * @param fromOrgType 查找的原始viewtype
	 * @param toOrgType 查找的目标viewtype
	 * @param fromOrgId 原始组织Id
	 * @param isIncludeFromOrgSelf 是否包含自身(true:包含自身,false:不包含)
	 * @return 目标组织id
	 */
	public static List<Long> getAllToOrg(String fromOrgType,String toOrgType,Long fromOrgId,boolean isIncludeFromOrgSelf){
		return OrgUnitServiceHelper.getAllToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
	}
	
	/**
	 * 根据entityName,获取用户是否拥有orgId组织的权限
	 * @param entityName 实体标识
	 * @param orgViewType 权限控制形态类型
	 * @param orgId 需要校验的组织ID
	 * @return true 则有权限
	 */
	public static boolean checkHasPermissionOrg(String entityName,String orgViewType,Long orgId,Long userID){
		// A null list counts as no permission; a null orgId also yields false, since the parsed
		// ids are never null.
		List<Long> orgs=OrgHelper.getHasPermissionOrgs(entityName,orgViewType, userID);
		if(orgs==null){
			return false;
		}
		return orgs.contains(orgId);
	}
	
	/**
	 * 根据entityName,获取拥有权限的组织id集合
	 * @param entityName 实体标识
	 * @param orgViewType 权限控制形态类型
	 * @return List<Long>
	 */
	public static List<Long> getHasPermissionOrgs(String entityName,String orgViewType,Long userID){
		// When CommonUtils.isNull rejects the given user id, the current user from
		// UserServiceHelper is used instead.
		if(CommonUtils.isNull(userID)) {
			userID=UserServiceHelper.getCurrentUserId();
		}
		List<Map<String, String>> hasPermissionOrgs=OrgViewServiceHelper.getAllPermissionOrgs(userID, entityName, orgViewType);
		// Returns null rather than an empty list here, so callers must check for null before using
		// the result.
		if(CommonUtils.isNull(hasPermissionOrgs)) {
			return null;
		}
		List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
		for(Map<String, String> tempOrg:hasPermissionOrgs) {
			// Each entry's "id" string is parsed with Long.valueOf, so a missing or non-numeric id
			// throws NumberFormatException.
			Long tempOrgId = Long.valueOf(tempOrg.get("id")); 
			orgs.add(tempOrgId);
		}
		return orgs;
	}
	
	/**
	 * 获取默认归属组织
	 * @param entityName 实体标识
	 * @param orgViewType 权限控制形态类型
	 */
	public static Long getDefaultOrg(String entityName,String orgViewType,Long userID) {
		// The request context's org is preferred when permitted: with context org 100 and
		// permitted [200, 100] the result is 100, with permitted [200, 300] it is 200.
		long orgId = RequestContext.get().getOrgId();
		List<Long> orgs=OrgHelper.getHasPermissionOrgs(entityName,orgViewType,userID);
		if(orgs==null){
			return null;
		}
		if(orgs.contains(orgId)) {
			return orgId;
		}
		return orgs.get(0);
	}
	
	
	/**
	 * 查找关联的组织信息
	 */
	public static Map<String, Object> getOrgRelation(Long orgId,String fromViewType,String toViewType,String getDirectOrgType){
		if(orgId==null) return null;
		OrgRelationParam orgRelationParam=buildOrgRelationParam(orgId,fromViewType,toViewType,getDirectOrgType);
		return OrgUnitServiceHelper.getOrgRelation(orgRelationParam);
	}
	
	/*
	 * 查找关联的组织信息(包含自身)
	 */
	public static List<Long> getOrgRelationIncludeSelf(Long orgId,String fromViewType,String toViewType,String getDirectOrgType){
		if(orgId==null) return null;
		List<Long> orgIds = new ArrayList<>(8);
		OrgRelationParam orgRelationParam=buildOrgRelationParam(orgId,fromViewType,toViewType,getDirectOrgType);
		Map<String, Object> orgRelation=OrgUnitServiceHelper.getOrgRelation(orgRelationParam);
		if(orgRelation!=null) {
			// The "orgId" entry of the relation map is cast to List<Long>.
			orgIds.addAll((List<Long>)orgRelation.get("orgId"));
		}
		// 按查找方向确定需要校验职能的视图类型
 		String targetViewType = null;
		// "toorg" checks the function in the target view and "fromorg" in the source view; any
		// other direction leaves the view type null.
		if("toorg".equals(getDirectOrgType)) {
			targetViewType = toViewType;
		}
		if("fromorg".equals(getDirectOrgType)) {
			targetViewType = fromViewType;
		}
		// The org itself is appended last, and only when the relation returned at least one id, so
		// an empty relation gives an empty list, not [orgId].
		if(orgIds.size() > 0 && OrgUnitServiceHelper.checkOrgFunction(orgId, targetViewType)) { // 有数据，再判断自身是否具备该职能
			orgIds.add(orgId);
		}
		return orgIds;
	}

	private static OrgRelationParam buildOrgRelationParam(Long orgId, String fromViewType, String toViewType,
			String getDirectOrgType) {
		OrgRelationParam orgRelationParam=new OrgRelationParam();
		orgRelationParam.setOrgId(orgId);
		orgRelationParam.setFromViewType(fromViewType);
		orgRelationParam.setToViewType(toViewType);
		// The direction argument is stored through setDirectViewType.
		orgRelationParam.setDirectViewType(getDirectOrgType);
		return orgRelationParam;
	}
	
	/*
	 * 根据用户id获取用户的归属部门（主职部门）
	 * @param 用户id
	 * @return 用户的归属部门
	 */
	public static Long getDefaultDepartment(Long userID) {
		return UserServiceHelper.getUserMainOrgId(userID);
	}
	
	/*
	 * 根据用户id获取用户的默认部门（主职部门）
	 * @param 用户id 
	 * @return 用户的默认部门（Dynamic)
	 */
	public static DynamicObject getDefaultDepartmentObject(Long userID) {
		Long deptID = UserServiceHelper.getUserMainOrgId(userID);
		// Loads the main department's bos_org record through the cache.
		return BusinessDataServiceHelper.loadSingleFromCache(deptID, "bos_org");
	}
	
	 /*
	  * 取当前用户默认部门（用户主职的部门）
	  */
	public static DynamicObject getDefaultDepartmentObject() {
		Long userId = UserServiceHelper.getCurrentUserId();
		// A null or zero current user returns null without any lookup.
		if(userId == null || userId.equals(0L)) return null;
		return getDefaultDepartmentObject(userId);
	}
	/**
	 * 校验部门是否属于orgId及其下级组织的部门（或用户主职部门）且未冻结
	 *
	 * @param orgId 组织信息
	 */
	public static boolean checkDepartment(Long orgId, Long userId, Long deptId) {
		if(orgId == null) return false;
		List<Long> deptIDs = OrgHelper.getAllDefaultDepartment(orgId, userId);
		// The department must be in the allowed list and must not be reported frozen by
		// checkDepartmentIsfreeze.
		if(deptIDs != null && deptIDs.contains(deptId) && !checkDepartmentIsfreeze(deptId)) {
			return true;
		}
		return false;
	}

	/**
	 * 包含orgId及其下级组织下的部门
	 *
	 * @param orgId 组织信息
	 */
	public static List<Long> getAllDefaultDepartment(Long orgId, Long userId) {
		// Maps orgId from view "15" to all its view "01" orgs, including orgId itself.
		List<Long> deptIDs = OrgHelper.getAllToOrg("15", "01", orgId, true);
		if(deptIDs != null && userId != null) {
			Long deptID = UserServiceHelper.getUserMainOrgId(userId);
			// The user's main department is appended even when already present, so the list may
			// hold duplicates.
			deptIDs.add(deptID);
		}
		return deptIDs;
	}

	/**
	 * 根据部门判断部门是否无效
	 * @param deptId
	 */
	public static Boolean checkDepartmentIsfreeze(Long deptId) {
		// A null department is treated as not frozen.
		if(deptId == null) return false;
		Boolean result = false;
		QFilter idQFilter = new QFilter("org", "=", deptId);
		QFilter isFreezeQFilter = new QFilter("isfreeze", "=", "0");
		QFilter viewQFilter = new QFilter("view", "=", 1);
		// Looks for a row of this org in view 1 whose isfreeze is "0"; finding none means the
		// department is frozen or not in that view.
		DynamicObject dept = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
				"id,org,isfreeze", new QFilter[] {idQFilter, isFreezeQFilter, viewQFilter});
		if(dept == null) {
			result = true;
		}
		return result;
	}
	
	/*
	 * 根据组织关系参数获取表单'组织'字段的默认值
	 */
	public static Long getOrgForFormDefValue(Long orgId,String fromViewType,String toViewType,String getDirectOrgType) {
		if(orgId == null) return null;
		OrgRelationParam orgRelationParam=OrgHelper.buildOrgRelationParam(orgId,fromViewType,toViewType,getDirectOrgType);
		return OrgUnitServiceHelper.getOrgForFormDefValue(orgRelationParam);
	}
	
	/*
	 * 根据组织关系参数获取表单'组织'字段的默认值，返回组织对象
	 */
	public static DynamicObject getOrgForFormDefObjValue(Long orgId,String fromViewType,String toViewType,String getDirectOrgType) {
		if(orgId == null) return null;
		OrgRelationParam orgRelationParam=OrgHelper.buildOrgRelationParam(orgId,fromViewType,toViewType,getDirectOrgType);
		Long defaultOrgId = OrgUnitServiceHelper.getOrgForFormDefValue(orgRelationParam);
		// Both null and 0 mean no default org, so null is returned instead of loading a record.
		if(defaultOrgId != null && !defaultOrgId.equals(0L)) {
			return BusinessDataServiceHelper.loadSingleFromCache(defaultOrgId, "bos_org");
		}
		return null;
	}
	
	/**
	 * 根据组织获取账套
	 */
	public static Map<String, Object> getDefaultAccountOrgIdByOrgId(Long orgId,Boolean isBizUnit,Boolean isSearchUpward) {
		return OrgUnitServiceHelper.getCompanyByOrg(orgId, isBizUnit, isSearchUpward);
	}
	

	/**
	 * 根据组织id获取账套类型的默认币别
	 * @param orgId
	 * @return 默认币别
	 */
	public static long getOrgBaseCurrencyId(long orgId){
		// Reads the base currency from the accounting-system base record whose baseacctorg is this
		// org; the field is spelled "basecurrrency".
		DynamicObject accountBaseCurrency = QueryServiceHelper.queryOne("bd_accountingsys_base",
				"id,basecurrrency,baseacctorg", new QFilter[] {new QFilter("baseacctorg", "=", orgId)});
		if(!ObjectUtils.isEmpty(accountBaseCurrency)){
			return accountBaseCurrency.getLong("basecurrrency");
		}else {
			// Without a record, searches upward for the company (isBizUnit false, upward true) and
			// retries on it: org 10 with no record and company 5 holding currency 1 returns 1.
			Map<String, Object> map=getDefaultAccountOrgIdByOrgId(orgId, false, true);
			if(!ObjectUtils.isEmpty(map)){
				long upOrgId=(Long)map.get("id");
				// If the upward search returns the same org, recursion stops with 0, which
				// otherwise would loop forever.
				if(orgId == upOrgId) return 0;
				return getOrgBaseCurrencyId(upOrgId);
			}
		}
		// 0 is the result when no base currency is found.
		return 0;
	}
	
	/**
	 * Collects the user's permitted org ids into a set, removing duplicates; an empty permission
	 * result gives an empty set.
	 */
	public static Set<Long> listAllHasPermOrgIdByUserId(long userId){
		Set<Long> result=new HashSet<>(16);
		HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId, true);
		if(ObjectUtils.isEmpty(userHasPermOrgs)){
			return result;
		}
		result.addAll(userHasPermOrgs.getHasPermOrgs());
		return result;
	}
}
