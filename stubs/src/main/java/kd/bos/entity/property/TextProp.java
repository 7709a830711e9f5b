// Stand-in for the platform's text property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private int maxLenth = 255;

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }
}
