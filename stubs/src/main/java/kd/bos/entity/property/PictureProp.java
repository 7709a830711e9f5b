// Stand-in for the platform's picture property: the picture's url.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
