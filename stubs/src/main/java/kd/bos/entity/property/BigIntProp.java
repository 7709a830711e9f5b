// Stand-in for the platform's long integer property; unset, it reads 0.
package kd.bos.entity.property;

public class BigIntProp extends IntegerProp {
    public BigIntProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return getDefaultValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
