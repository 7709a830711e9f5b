/*
 * Word table cell node: a Container of Element tagged with type "Cell".
 */
package kd.conc.conbs.common.pojo.doc;

import java.io.Serializable;

/**
 * WORD文档 单元格pojo
 */
public class Cell extends Container<Element> implements Serializable {

    private int cellIndex;

    public Cell() {
        this.type = "Cell";
    }


}
