/*
 * Line-break node: an Element whose text defaults to a newline and whose type is "Enter"; setText
 * can replace the text.
 */
package kd.conc.conbs.common.pojo.doc;

/**
 * WORD文档 回车换行模拟pojo
 */
public class Enter extends Element {

    private String text = "\n";


    public Enter() {
        this.type = "Enter";
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
