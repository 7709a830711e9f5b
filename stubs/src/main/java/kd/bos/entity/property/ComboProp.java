// Stand-in for the platform's combo (drop-down) property: its value is the chosen item's value.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }
}
