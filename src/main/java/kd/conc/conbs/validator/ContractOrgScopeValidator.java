/*
 * Checks the applicable organization scope of contracts on submit, in two passes. First, each bill
 * with scope "B" needs at least one entry row not marked "C", and every such row must name an
 * organization. Second, each bill's signing organization must fall inside the scope of its
 * upstream contract. The upstream contracts are found through BotpHelper's up-relation map and
 * loaded in one batch. Both passes add error-level messages, and other operations return at once.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.business.helper.BotpHelper;
import kd.conc.conbs.business.helper.ConFrameOrgScopeHelper;

/**
 * 合同适用组织范围-提交校验
 */
public class ContractOrgScopeValidator extends AbstractValidator {
	
	@Override
	public Set<String> preparePropertys() {
		Set<String> properties = super.preparePropertys();
		if (properties == null) {
			properties = new HashSet<String>(4);
		}
		properties.add("contform");
		properties.add("orgscope");
		properties.add("apporg");
		properties.add("includechildren");
		properties.add("changetype");
		return properties;
	}
	
	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
        if (!"submit".equalsIgnoreCase(operateKey)) {
            return;
        }
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			//单据校验
			validateOrgScopeEntry(dataEntity);
		}
		//适用组织自身
		validateSelfScope();
	}

	/**
	 * Fills the caller's map with contract id to upstream contract id. It then loads every
	 * upstream contract with its scope entry in one query and returns them keyed by id.
	 */
	private Map<Long,DynamicObject> buildFrameIdAndUpRelationFrameMap(ExtendedDataEntity[] dataEntities,Map<Long,Long> idAndUpRelationIdMap){
		List<Long> conIdList = new ArrayList<>(dataEntities.length);
		for(ExtendedDataEntity dataEntity : dataEntities){
			if(dataEntity != null){
				conIdList.add((Long)dataEntity.getBillPkId());
			}
		}
		idAndUpRelationIdMap.putAll(BotpHelper.getUpRelationMap("mscon_contract",conIdList.toArray(new Long[0])));
		List<Long> frameIdList = new ArrayList<>(idAndUpRelationIdMap.values());
		QFilter qFilter = new QFilter("id", "in",frameIdList);

		DynamicObject[] frames = BusinessDataServiceHelper.load("mscon_contract",
				"id,contform,selfposition,parta,partb,partc,partd,orgscope,"
						+"orgscopeentry.entryid,orgscopeentry.apporg,orgscopeentry.includechildren",
				new QFilter[]{qFilter});
		// Collectors.toMap throws IllegalStateException if two loaded objects share one id.
		return Arrays.stream(frames).collect(Collectors.toMap(it -> (Long)it.getPkValue(), Function.identity()));
	}

	private void validateSelfScope(){
		Map<Long, Long> conIdAndUpRelationIdMap = new HashMap<>(dataEntities.length);
		Map<Long,DynamicObject> frameIdAndEntityMap = buildFrameIdAndUpRelationFrameMap(dataEntities,conIdAndUpRelationIdMap);
		// If no bill has an upstream relation, or no upstream contract was loaded, the second pass
		// adds no messages.
		if(ObjectUtils.isEmpty(conIdAndUpRelationIdMap) || ObjectUtils.isEmpty(frameIdAndEntityMap)){
			return;
		}
		for(ExtendedDataEntity dataEntity : dataEntities){
			boolean isShowMessage = false;
			DynamicObject conBill = dataEntity.getDataEntity();
			if(conBill == null){
				// A null bill ends the whole loop, so bills after it are not checked.
				return;
			}
			Long conId = (Long)conBill.getPkValue();
			DynamicObject selfOrg = ConFrameOrgScopeHelper.getSelfOrg(conBill);
			// frameEntity is null when this bill has no entry in either map, and it is passed to
			// isInOrgScope as it is.
			DynamicObject frameEntity = frameIdAndEntityMap.get(conIdAndUpRelationIdMap.get(conId));
			// A missing signing organization is reported the same way as one outside the scope.
			if(selfOrg == null){
				isShowMessage = true;
			}else{
				if(!ConFrameOrgScopeHelper.isInOrgScope((Long)selfOrg.getPkValue(), frameEntity)){
					isShowMessage = true;
				}
			}
			if(isShowMessage){
				String message = ResManager.loadKDString("合同的签署组织不在关联合同的适用组织范围内，请修改。", "ContractOrgScopeValidator_0", "conc-conbs", new Object[0]);
				this.addMessage(dataEntity, message, ErrorLevel.Error);
			}
		}
	}

	private void validateOrgScopeEntry(ExtendedDataEntity dataEntity) {
		DynamicObject bill = dataEntity.getDataEntity();
		boolean isShowMessage = false;
		String orgScope  = bill.getString("orgscope");
		DynamicObjectCollection orgScopeEntry = bill.getDynamicObjectCollection("orgscopeentry");
		// Only scope "B" requires entry rows. Bills with any other scope pass this check.
		if ("B".equals(orgScope)) {
			if ( ObjectUtils.isEmpty(orgScopeEntry)) {
				isShowMessage = true;
			}else{
				int cancelRowNum = 0;
				for(DynamicObject entryRow: orgScopeEntry){
					String changeType = entryRow.getString("changetype");
					// Rows marked "C" are counted but not checked for an organization.
					if("C".equals(changeType)){
						cancelRowNum++;
						continue;
					}
					DynamicObject appOrg = entryRow.getDynamicObject("apporg");
					if (appOrg==null) {
						isShowMessage = true;
						// One row without an organization is enough to fail the bill, so the scan
						// stops.
						break;
					}
				}
				// If every row is marked "C", for example 2 of 2, the entry counts as empty. The
				// count check runs only after a full scan, because a break has already set the
				// flag.
				if(cancelRowNum == orgScopeEntry.size()){
					isShowMessage = true;
				}
			}
			if(isShowMessage){
				String message = ResManager.loadKDString("适用组织分录不允许为空，请填写“组织编码”。", "ContractOrgScopeValidator_1", "conc-conbs", new Object[0]);
				this.addMessage(dataEntity, message, ErrorLevel.Error);
			}
		}
		
		
	}


}
