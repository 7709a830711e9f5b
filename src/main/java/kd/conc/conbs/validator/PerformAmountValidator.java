/*
 * Validates the perform entry of each contract by passing it to
 * ConPerformTplHelper.validPerformEntry and reporting every returned message against that
 * contract.
 */
package kd.conc.conbs.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.business.helper.ConPerformTplHelper;

public class PerformAmountValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // These fields are requested so that the data passed to validPerformEntry carries them.
        Set<String> fieldKeys = new HashSet<>();
        fieldKeys.add("conttype");
        fieldKeys.add("settlecurrency");
        fieldKeys.add("totalallamount");
        fieldKeys.add("performamount");
        fieldKeys.add("performrate");
        fieldKeys.add("perentrychangetype");
        return fieldKeys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            // An empty list means the contract passes; each message becomes a separate error on
            // the same contract.
            List<String> errorMessages = ConPerformTplHelper.validPerformEntry(entity);
            for (String errorMessage : errorMessages) {
                this.addErrorMessage(dataEntity, errorMessage);
            }
        }
    }
}
