/*
 * Root node of the Word document model: a Container of Element tagged with type "XDocument".
 */
package kd.conc.conbs.common.pojo.doc;

import java.io.Serializable;

/**
 * WORD文档pojo
 */
public class XDocument extends Container<Element> implements Serializable {

    public XDocument() {
        this.type = "XDocument";
    }
}
