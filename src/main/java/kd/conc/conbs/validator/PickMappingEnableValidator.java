/*
 * Fills the AbstractEnableUniqueValidator hooks it overrides with a localized error message and
 * the single field picksource.
 */
package kd.conc.conbs.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 
 * <p>标题: PickMappingEnableValidator</p>
 * <p>说明: 提取字段映射表启用状态校验器, “提取字段来源”、“可用”字段相同的只允许存在一条数据为可用的校验。</p>
 */
public class PickMappingEnableValidator extends AbstractEnableUniqueValidator {

	@Override
	protected String errorMessage() {
		return ResManager.loadKDString("相同“提取字段来源”，只允许存在一条“可用”状态的数据。", "PickMappingEnableValidator_0", "conc-conbs", new Object[0]);
	}

	/**
     * <p>用于设置唯一校验类型。</p>
     */
	@Override
	protected void prepareUniqueProperties(List<String> uniqueProperties) {

		// picksource is the only entry, and it is added to the caller's list rather than returned.
		uniqueProperties.add("picksource");
	}

}
