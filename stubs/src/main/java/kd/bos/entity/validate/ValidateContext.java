// Stand-in for the platform's context of a validation: the entity under the operation and its records.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType billEntityType;
    private final ExtendedDataEntitySet extendedDataEntitySet = new ExtendedDataEntitySet();

    public ValidateContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getEntityNumber() {
        return billEntityType.getName();
    }

    /** The records under validation, by entity key. */
    public ExtendedDataEntitySet getExtendedDataEntitySet() {
        return extendedDataEntitySet;
    }

    /** The languages a multi-language field must be filled in besides the current one: none set here. */
    public List<String> getMustInputLang() {
        return new ArrayList<>();
    }
}
