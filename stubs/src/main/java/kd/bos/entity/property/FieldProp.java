// Stand-in for the platform's field property: a simple property that a form field edits.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.ValueComparator;

public class FieldProp extends DynamicSimpleProperty implements IValidatorHanlder {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getDefValue() {
        return getDefaultValue();
    }

    /** Sets the default from its text, read as this property reads a value. */
    public void setDefValue(String defValue) {
        setDefaultValue(convert(defValue));
    }

    @Override
    public ValueComparator getValueComparator() {
        return new ValueComparator();
    }
}
