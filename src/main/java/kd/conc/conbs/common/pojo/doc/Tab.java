/*
 * Tab node: an Element whose text defaults to a tab character and whose type is "Tab"; setText can
 * replace it.
 */
package kd.conc.conbs.common.pojo.doc;

/**
 * WORD文档 tab键模拟pojo
 */
public class Tab extends Element {

    private String text = "\t";


    public Tab() {
        this.type = "Tab";
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
