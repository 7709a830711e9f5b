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
}
