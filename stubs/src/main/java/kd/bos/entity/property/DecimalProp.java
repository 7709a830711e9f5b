// Stand-in for the platform's decimal property; unset, it reads BigDecimal.ZERO.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefaultValue(BigDecimal.ZERO);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return getDefaultValue();
        }
        return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
    }

    /** The metadata names no scale, so a value keeps its own (0). */
    public int getScale() {
        return 0;
    }

    /** The field (currency or unit) whose precision a value follows; the metadata names none. */
    public String getControlPropName() {
        return null;
    }

    /** Whether zero shows as 0 rather than blank; the metadata leaves it off. */
    public boolean isZeroShow() {
        return false;
    }
}
