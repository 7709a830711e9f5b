/*
 * Decides whether contracts may be cancelled. A contract whose change status is "B" is rejected;
 * drafting, pre-approved and approved contracts pass; contracts in pre-approval are collected and
 * checked in one batch for pre-review tasks still in progress; any other status is rejected with
 * its name. A contract with no status gets no error.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.business.helper.ReviewTaskHelper;
import kd.conc.conbs.common.enums.ContractStatus;

/**
 * 合同策略 - 作废校验器
 */
public class EntityTplCancelValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Loads the two fields the checks read.
        Set<String> fieldSet = new HashSet<>();
        fieldSet.add("contstatus");
        fieldSet.add("changestatus");
        return fieldSet;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Sized at twice the entity count to hold every contract without resizing.
        Map<Object, ExtendedDataEntity> reviewingConIdMap = new HashMap<>(dataEntities.length << 1);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject conEntity = extendedDataEntity.getDataEntity();
            // 变更状态为“变更中”的合同不许作废
            if ("B".equals(conEntity.getString("changestatus"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("变更状态为“变更中”，不允许作废。", "EntityTplCancelValidator_0", "conc-conbs"));
            }
            else {
                DynamicObject conStatus = conEntity.getDynamicObject("contstatus");
                // A contract with no status gets no error.
                if(conStatus != null) {
                    Long conStatusId = (Long) conStatus.getPkValue();
                    if (ContractStatus.DRAFTING.getId() == conStatusId) {
                        // 合同状态为暂存合同允许作废

                    }
                    else if (ContractStatus.PRE_APPROVAL.getId() == conStatusId) {
                        // 预审中的合同需校验是否存在预审中的预审任务
                        reviewingConIdMap.put(conEntity.getPkValue(), extendedDataEntity);
                    }
                    else if (ContractStatus.PRE_APPROVED.getId() == conStatusId || ContractStatus.APPROVED.getId() == conStatusId) {
                        // 预审通过和执行状态的合同允许作废

                    }
                    else {
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("合同状态为“%s”，不允许作废。", "EntityTplCancelValidator_1", "conc-conbs"), conStatus.getString("name")));
                    }
                }

            }
        }
        if(!reviewingConIdMap.isEmpty()){
            // One query for all collected contracts, returning contract id to reviewing task ids.
            Map<Long, List<Long>> reviewingTaskIds = ReviewTaskHelper.getReviewingTaskIds(validateContext.getEntityNumber(), new ArrayList<>(reviewingConIdMap.keySet()));
            for (Map.Entry<Long, List<Long>> entry : reviewingTaskIds.entrySet()) {
                // Only a non-empty task list blocks the cancel.
                if(!entry.getValue().isEmpty()){
                    this.addErrorMessage(reviewingConIdMap.get(entry.getKey()), ResManager.loadKDString("存在预审中的预审任务，不允许作废。", "EntityTplCancelValidator_2", "conc-conbs"));
                }
            }
        }
    }

}
