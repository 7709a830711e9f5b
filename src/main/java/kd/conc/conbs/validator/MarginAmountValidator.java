/*
 * Flags records whose paid margin exceeds the margin amount. The message is built once from the
 * two fields' labels on the first record unless setErrorMessage supplied one, and the same
 * instance keeps it for later validate calls.
 */
package kd.conc.conbs.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.business.helper.DynamicObjectHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class MarginAmountValidator extends AbstractValidator {

    private String errorMessage;

    @Override
    public void validate() {
        if (this.errorMessage == null) {
            // %1$s takes the label of marginamount and %2$s that of marginpaidamount, matching the
            // rule the comparison enforces.
            this.errorMessage = String.format(ResManager.loadKDString("“%1$s”必须大于等于“%2$s”。",
                    "MarginAmountValidator_0", "conc-conbs", new Object[0]),
                DynamicObjectHelper.getPropertyDisplayName(this.dataEntities[0].getDataEntity(), "marginamount"),
                DynamicObjectHelper.getPropertyDisplayName(this.dataEntities[0].getDataEntity(), "marginpaidamount"));
        }
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            // Only a strictly larger paid amount fails: amount 1000 with paid 1000 passes, paid
            // 1200 fails.
            if (BigDecimalUtil.largeThan(this.getMarginPaidAmount(entity), this.getMarginAmount(entity))) {
                this.addErrorMessage(extendedDataEntity, this.errorMessage);
            }
        }
    }

    /**
     * A message set before validate replaces the generated one, since validate builds its text
     * only while the field is null.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    private BigDecimal getMarginPaidAmount(DynamicObject entity) {
        return entity.getBigDecimal("marginpaidamount");
    }

    private BigDecimal getMarginAmount(DynamicObject entity) {
        return entity.getBigDecimal("marginamount");
    }

}
