/*
 * Passes the entity field and a localized message to the base enable-uniqueness validator; the
 * message says only one usable record is allowed per document entity.
 */
package kd.conc.conbs.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 字段映射配置启用时检验单据实体是否有重复的
 */
public class BizFieldMappingEnableValidator extends AbstractEnableUniqueValidator {
    @Override
    protected void prepareUniqueProperties(List<String> uniqueProperties) {
        uniqueProperties.add("entity");
    }

    @Override
    protected String errorMessage() {
        return ResManager.loadKDString("相同“单据实体”，只允许存在一条“可用”状态的数据。", "BizFieldMappingEnableValidator_0", "conc-conbs", new Object[0]);
    }
}
