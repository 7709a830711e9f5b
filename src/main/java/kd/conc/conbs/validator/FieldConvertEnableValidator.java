/*
 * Supplies the three field keys and the error message that the inherited
 * AbstractEnableUniqueValidator uses for its uniqueness check among enabled records.
 */
package kd.conc.conbs.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 校验 转换实体，操作，转换字段 在 可用状态 下值 唯一
 */
public class FieldConvertEnableValidator extends AbstractEnableUniqueValidator {
    protected void prepareUniqueProperties(List<String> uniqueProperties) {
        uniqueProperties.add("convertentity");
        uniqueProperties.add("convertkey");
        uniqueProperties.add("convertfield");
    }

    protected String errorMessage() {
        return ResManager.loadKDString("同一转换实体、操作标识、转换字段只能存在一条可用数据。",
                "FieldConvertEnableValidator_0", "conc-conbs", new Object[0]);
    }

}
