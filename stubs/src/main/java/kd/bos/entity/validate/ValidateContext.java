// Stand-in for the platform's context of a validation: the entity under the operation.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType billEntityType;

    public ValidateContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getEntityNumber() {
        return billEntityType.getName();
    }
}
