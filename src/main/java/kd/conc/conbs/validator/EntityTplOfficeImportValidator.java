/*
 * Rejects imported records whose contract type is not among the applicable types of the chosen
 * model contract. preparePropertys declares the two reference fields that the check reads, and
 * validate delegates to one pass over the data entities that attaches one shared localized message
 * to each failing record.
 */
package kd.conc.conbs.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 导入合同标准数据，需要的校验器
 */
public class EntityTplOfficeImportValidator extends AbstractValidator {

    @Override

    public Set<String> preparePropertys() {
        Set<String> fieldKeys = new HashSet<>();
        fieldKeys.add("conttype");
        fieldKeys.add("modelcontract");

        return fieldKeys;
    }

    @Override
    public void validate() {
        this.validateModelContract();
    }

    private void validateModelContract() {
        // Loaded once before the loop so every failing record gets the same text.
        String message = ResManager.loadKDString("合同类型不在合同范本的适用类型范围内，请检查。",
                "EntityTplOfficeImportValidator_0", "conc-conbs", new Object[0]);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject contract = extendedDataEntity.getDataEntity();

            DynamicObject conType = contract.getDynamicObject("conttype");
            // A record missing either the contract type or the model contract is not checked, so
            // no error is added for it.
            if (conType == null) {
                continue;
            }
            DynamicObject modelContract = contract.getDynamicObject("modelcontract");
            if (modelContract == null) {
                continue;
            }
            DynamicObjectCollection applyTypeEntry = modelContract.getDynamicObjectCollection("applytypeentry");
            // A model contract with no applicable-type rows can match no type, so the record fails
            // outright.
            if (applyTypeEntry == null || applyTypeEntry.isEmpty()) {
                this.addErrorMessage(extendedDataEntity, message);
                continue;
            }
            Long conTypeId = (Long) conType.getPkValue();
            boolean exist = false;
            // The scan stops at the first row whose type id equals the record's and skips rows
            // without a type; for conttype id 101 and rows typed 100 and 101, the second row sets
            // exist.
            for (DynamicObject row : applyTypeEntry) {
                DynamicObject entryConType = row.getDynamicObject("entrycontype");
                if (entryConType == null) {
                    continue;
                }
                if (conTypeId.equals(entryConType.getPkValue())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                this.addErrorMessage(extendedDataEntity, message);
            }
        }

    }
}
