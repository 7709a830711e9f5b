/*
 * Node for an SDT element: a Container of Element tagged with type "SDT".
 */
package kd.conc.conbs.common.pojo.doc;

/**
 * WORD文档 SDT pojo
 */
public class SDT extends Container<Element> {


    public SDT() {
        this.type = "SDT";
    }
}
