/*
 * Word table row node: a Container of Element tagged with type "Row".
 */
package kd.conc.conbs.common.pojo.doc;

import java.io.Serializable;

/**
 * WORD文档 行pojo
 */
public class Row extends Container<Element> implements Serializable {

    private int rowIndex;


    public Row() {
        this.type = "Row";
    }
}
