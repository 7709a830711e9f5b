/*
 * Blocks save and submit of any bill whose isautoshut flag is on but whose closerefdate is blank,
 * adding one localized error per offending bill; preparePropertys names the two fields the check
 * reads.
 */
package kd.conc.conbs.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PerformWarnValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
        Set<String> fieldKeys = new HashSet<>();
        fieldKeys.add("isautoshut");
        fieldKeys.add("closerefdate");
        return fieldKeys;
    }

    @Override
    public void validate() {
    	String operateKey = this.getOperateKey();
    	// Other operation keys skip the loop entirely, so they never produce this error.
    	if("save".equals(operateKey)|| "submit".equals(operateKey)) {
    		for(ExtendedDataEntity extendedDataEntity : dataEntities) {
    			DynamicObject bill = extendedDataEntity.getDataEntity();
    			boolean isAutoShut = bill.getBoolean("isautoshut");
    			String closeRefDate = bill.getString("closerefdate");
    			// Whitespace-only text counts as blank: "  " trims to "", so it fails just like
    			// null.
    			if(isAutoShut && (closeRefDate == null || "".equals(closeRefDate.trim()))) {
    				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择关闭参照日期。", "PerformWarnValidator_0", "conc-conbs", new Object[0]));
    			}
    		}
    	}
    }
}
