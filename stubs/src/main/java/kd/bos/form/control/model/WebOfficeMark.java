// Stand-in for the platform's bookmark of the browser editor with the text to put in it.
package kd.bos.form.control.model;

public class WebOfficeMark {
    private final String field;
    private final String value;

    public WebOfficeMark(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    @Override
    public String toString() {
        return field + "=" + value;
    }
}
