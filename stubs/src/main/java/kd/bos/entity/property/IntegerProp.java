// Stand-in for the platform's integer property; unset, it reads 0.
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {
    public IntegerProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return getDefaultValue();
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }
}
