/*
 * Blocks deletion of contracts that have pre-review tasks. Every data entity is mapped by its bill
 * primary key, one query fetches task ids for all of them, and each contract id in the result gets
 * an error.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.business.helper.ReviewTaskHelper;

/**
 * 合同策略 - 删除校验器
 */
public class EntityTplExistReviewValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Collectors.toMap has no merge function, so two entities with the same primary key make
        // it throw IllegalStateException.
        Map<Long, ExtendedDataEntity> conEntityIdMap = Arrays.stream(getDataEntities()).collect(Collectors.toMap(extendedDataEntity -> (Long) extendedDataEntity.getBillPkId(), extendedDataEntity -> extendedDataEntity));
        Map<Long, List<Long>> reviewTaskIdMap = ReviewTaskHelper.getReviewTaskIds(validateContext.getEntityNumber(), new ArrayList<>(conEntityIdMap.keySet()));
        // 存在预审任务的合同不允许删除
        for (Long conEntityId : reviewTaskIdMap.keySet()) {
            // Every contract id in the result is rejected, whatever the size of its task list.
            this.addErrorMessage(conEntityIdMap.get(conEntityId), ResManager.loadKDString("存在预审任务，不允许删除。", "EntityTplExistReviewValidator_0", "conc-conbs"));
        }
    }
}
