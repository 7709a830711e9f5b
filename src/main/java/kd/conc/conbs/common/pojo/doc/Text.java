/*
 * Text element of a document, tagged with the type Text and optionally marked as underlined.
 */
package kd.conc.conbs.common.pojo.doc;

/**
 * WORD文档 文本pojo
 */
public class Text extends Element {

    private String text;

    private Boolean underLine;

    /**
     * Sets the inherited type so every Text instance reports Text.
     */
    public Text() {
        this.type = "Text";
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The class has no getter for the underline flag.
     */
    public void setUnderLine(Boolean underLine) {
        this.underLine = underLine;
    }
}
