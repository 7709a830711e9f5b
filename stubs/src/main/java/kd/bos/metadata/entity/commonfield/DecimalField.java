// Stand-in for the platform's decimal field in entity metadata.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
    private String dataScope;
    private Integer scale;

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }
}
