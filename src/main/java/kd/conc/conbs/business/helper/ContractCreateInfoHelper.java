/*
 * Hands contract-creation data from a form view to the child form it opens through page caches,
 * and builds QFilter conditions for choosing contract categories, contract types, model contracts
 * and permitted orgs. addInfo and addInfoNoFile store a JSON string on a view. getInfo and
 * getInfoNoFile are called on the child view: they read the string from the parent's or the
 * child's own cache, parse it into ContractCreateData, and remove the consumed copy. The filter
 * builders load mscon_category and mscon_type through the cache and fall back to a 1!=1 filter,
 * which matches no rows, when nothing qualifies.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.pojo.ContractCreateData;

public class ContractCreateInfoHelper {
	/**
	 * Page-cache key for the data read by getInfo; the _nofile key below is used only by
	 * addInfoNoFile and getInfoNoFile.
	 */
	private final static String ContractCreatedata = "contractcreatedata";
	private final static String ContractCreatedata_nofile = "contractcreatedata_nofile";
	private final static Log LOGGER = LogFactory.getLog(ContractCreateInfoHelper.class);
	
	/**
	 * The string is stored on the given view, which later acts as the parent; getInfo reads this
	 * key from the parent of the view it receives.
	 */
	public static void addInfo(IFormView view, String info) {
		view.getPageCache().put(ContractCreatedata, info);
	}
	
	/**
	 * 只获取一次
	 */
	public static ContractCreateData getInfo(IFormView view) {
		//是否需要重载提交单据数据
		String isReentry = "false";
		// Returns null without touching any cache when there is no view or no parent, or when the
		// parent form is mscon_contract.
		if (view == null)
			return null;
		
		IFormView parentView = view.getParentView();
		if (parentView == null)
			return null;
		
		String formId = parentView.getFormShowParameter().getFormId();
		if ("mscon_contract".equalsIgnoreCase(formId))
			return null;
		
		ContractCreateData dataInfo = null;
		String tempData = null;
		String info = null;

		//首次从父视图获取信息后，存放到当前视图pagecache，并删除父视图创建信息
		//如果此次仍然能从当前视图获取创建信息，则表示为重新进入
		//如果此次无法从当前视图获取信息，需要检查父视图中是否还存在创建信息
		if(parentView != null) {
			// On the first call the data moves from the parent cache into this view's cache and
			// isReentry stays false. On a later call the copy in this view's cache is found,
			// isReentry becomes true, and the same data is parsed again.
			info = view.getPageCache().get(ContractCreatedata);
			if(info == null) {
				tempData = parentView.getPageCache().get(ContractCreatedata);
				if(StringUtils.isNotEmpty(tempData)) {
					view.getPageCache().put(ContractCreatedata, tempData);
					parentView.getPageCache().remove(ContractCreatedata);
					isReentry = "false";
				}
			}else {
				isReentry = "true";
				tempData = view.getPageCache().get(ContractCreatedata);
			}
		}
		
		if (StringUtils.isNotEmpty(tempData))
			dataInfo = JSON.parseObject(tempData, ContractCreateData.class);
		
		// The isreenlock entry is written on every call that gets this far, so it holds "false"
		// even when no data was found.
		view.getPageCache().put("isreenlock", isReentry);
		
		return dataInfo;
	}
	
	public static void addInfoNoFile(IFormView view, String info) {
		view.getPageCache().put(ContractCreatedata_nofile, info);
	}
	
	/**
	 * 可反复获取
	 */
	public static ContractCreateData getInfoNoFile(IFormView view) {
		ContractCreateData dataInfo = null;
		if (view == null)
			return null;
		
		// This view's own cache is read before the parent checks, but a null parent or an
		// mscon_contract parent still makes the method return null.
		String tempData = view.getPageCache().get(ContractCreatedata_nofile);
		
		IFormView parentView = view.getParentView();
		if (parentView == null)
			return null;
		
		String formId = parentView.getFormShowParameter().getFormId();
		if ("mscon_contract".equalsIgnoreCase(formId))
			return null;
		
		// Whichever cache supplies the string has its copy removed, and the string is not copied
		// into this view's cache.
		if (StringUtils.isEmpty(tempData)) {
			tempData = parentView.getPageCache().get(ContractCreatedata_nofile);
			parentView.getPageCache().remove(ContractCreatedata_nofile);
		}else{
			view.getPageCache().remove(ContractCreatedata_nofile);
		}
		
		if (StringUtils.isNotEmpty(tempData))
			dataInfo = JSON.parseObject(tempData, ContractCreateData.class);
		
		return dataInfo;
	}
	
	/**
	 * 获取创建相关的合同类型过滤条件
	 * 1.合同类型启用、审核通过、明细节点
	 * 2.仅包含“创建“相关的合同类型
	 */
	public static QFilter getContTypeFilterWithCreateForm(String billFormId) {
		// Selects categories whose entity id equals the bill form id; their primary keys are
		// collected below as Long values.
		QFilter qFilter = new QFilter("entity.id", QCP.equals, billFormId);
		Set<Long> ids = new HashSet<>();	
		
		QFilter filter = null;
		
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("mscon_category", "id", 
				new QFilter[] { qFilter });
        if(loadFromCache.size() > 0) {
        	for(DynamicObject category : loadFromCache.values()) {
        		ids.add((Long) category.getPkValue());
        	}
        }
		// With no matching category, the 1!=1 filter makes callers get an empty selection instead
		// of an unrestricted one.
		if(ids.size() > 0) {
			filter = new QFilter("category", QCP.in, ids);
			filter.and("isleaf", QCP.equals, true);
		    filter.and("enable", QCP.equals, "1");
		    filter.and("status", QCP.equals, "C");
		}
		else {
			filter = QFilter.of("1!=1");
		}
		return filter;
	}
	
	/**
	 * Works in three stages. First it finds enabled, audited categories for the form. Next it
	 * finds enabled, audited contract types under those categories, narrowed by org and by the
	 * parent type. Finally it builds a filter on model contracts whose applytypeentry.entrycontype
	 * is one of those types.
	 */
	public static QFilter getModelDataInitFilter(String billFormId,DynamicObject org,DynamicObject parentConType) {
		QFilter categoryFilter = new QFilter("entity.id",QCP.equals,billFormId).and("enable",QCP.equals,"1").and("status",QCP.equals,"C");
		Map<Object, DynamicObject> categoryMap = BusinessDataServiceHelper.loadFromCache("mscon_category", "id",
				new QFilter[] { categoryFilter });
		if (categoryMap == null || categoryMap.isEmpty()) {
			return QFilter.of("1!=1");
		}
		//通过实体找到对应的正式合同类型
		QFilter conTypeFilter = new QFilter("category.id",QCP.in,categoryMap.keySet()).and("enable",QCP.equals,"1").and("status",QCP.equals,"C");

		//根据组织过滤合同类型
		if (org != null) {
			// The base-data filter for the org is added only when the service returns one; a null
			// filter leaves the type query unrestricted by org.
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mscon_type",(Long) org.getPkValue());
			LOGGER.info("实体:{},组织不为空,组织过滤条件:{}",billFormId,baseDataFilter);
			if(baseDataFilter != null) {
				conTypeFilter.and(baseDataFilter);
			}
		}
		
		//根据父合同限制子合同的合同类型
		if(parentConType != null) {
			// When longnumber is empty, number is used instead. The like pattern "X%" matches the
			// parent type whose longnumber is X and every type whose longnumber starts with X.
			String longNumber = parentConType.getString("longnumber");
			if(StringUtils.isEmpty(longNumber))
				longNumber = parentConType.getString("number");
			if (StringUtils.isNotEmpty(longNumber)) {
				conTypeFilter.and("longnumber", "like", longNumber + "%");
			}
			LOGGER.info("实体:{},合同类型不为空,合同类型为:{}",billFormId,parentConType.getPkValue());
		}
		Map<Object, DynamicObject> conTypeMap = BusinessDataServiceHelper.loadFromCache("mscon_type", "id",
				new QFilter[] { conTypeFilter });
		QFilter filter;
		if(conTypeMap != null && !conTypeMap.isEmpty()) {
			filter = new QFilter("applytypeentry.entrycontype",QCP.in,conTypeMap.keySet());
			if (org != null) {
				QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mscon_modelcontract",(Long) org.getPkValue());
				if(orgFilter != null)
					filter.and(orgFilter);
			}
		}else {
			filter = QFilter.of("1!=1");
		}
		 
		return filter;
	}

	/**
	 * There are three outcomes. A user with all-org permission gets a 1=1 filter, and a user with
	 * a non-empty list of permitted orgs gets an id-in filter. A user with neither gets null, so
	 * callers must handle a null result.
	 */
	public static QFilter getOrgFilter(String appId, String billFormId) {
		QFilter filter = null;
		long userID = RequestContext.get().getCurrUserId();
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, appId, billFormId,
				"47150e89000000ac");
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
			if (orgList != null && orgList.size() > 0) {
				filter = new QFilter("id", QCP.in, orgList);
			}
		} else {
			filter = QFilter.of("1=1");
		}
		return filter;
	}
}
