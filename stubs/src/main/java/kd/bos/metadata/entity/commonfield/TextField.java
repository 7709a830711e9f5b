// Stand-in for the platform's text field in entity metadata.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    private Integer maxLength;
    private Integer minLength;

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }
}
