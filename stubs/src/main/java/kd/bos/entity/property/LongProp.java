// Stand-in for the platform's long primary key property; unset, it reads 0.
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {
    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
}
