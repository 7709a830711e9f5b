/*
 * Blocks unaudit of any bill that still has downstream bills. For each data entity it asks the
 * business-flow tracker for target bills of this entity key, drops the target entity numbers
 * returned by excludeEntityNumbers and reports message when any remain; subclasses can override
 * both hooks.
 */
package kd.conc.conbs.validator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ExistPushedValidator extends AbstractValidator {

    /**
     * Target entity numbers to ignore; the default empty set means any downstream bill blocks the
     * operation.
     */
    public Set<String> excludeEntityNumbers() {
        return Collections.emptySet();
    }

    public String message() {
        return ResManager.loadKDString("存在下游单据，不允许反审核。",
                "ExistPushedValidator_0", "conc-conbs", new Object[0]);
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // The map is keyed by target entity number, so removing a key discards every target
            // bill of that type at once.
            Map<String, HashSet<Long>> findTargetBills =
                BFTrackerServiceHelper.findTargetBills(this.entityKey, new Long[]{(Long)bill.getPkValue()});
            if (findTargetBills == null || findTargetBills.isEmpty()) {
                continue;
            }
            Set<String> excludeEntityNumbers = this.excludeEntityNumbers();
            if (excludeEntityNumbers != null) {
                excludeEntityNumbers.forEach(findTargetBills::remove);
            }
            if (!findTargetBills.isEmpty()) {
                this.addErrorMessage(data, this.message());
            }
        }
    }
}
