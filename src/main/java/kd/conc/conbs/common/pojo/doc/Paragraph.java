/*
 * Word paragraph node: a Container of Element tagged with type "Paragraph".
 */
package kd.conc.conbs.common.pojo.doc;

/**
 * WORD文档 段落pojo
 */
public class Paragraph extends Container<Element> {

    private int paragraphIndex;

    public Paragraph() {
        this.type = "Paragraph";
    }
}
