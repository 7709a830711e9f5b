// Stand-in for the platform's field in entity metadata: its id, key and must-input flag.
package kd.bos.metadata.entity.commonfield;

public class Field {
    private String id;
    private String key;
    private boolean mustInput;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
