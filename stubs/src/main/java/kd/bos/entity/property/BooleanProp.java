// Stand-in for the platform's check box property; unset, it reads false.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(Boolean.FALSE);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value == null ? Boolean.FALSE : value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
