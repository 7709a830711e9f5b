/*
 * Word table node: unlike the other containers it holds Row children rather than Element, and it
 * is tagged with type "Table".
 */
package kd.conc.conbs.common.pojo.doc;

import java.io.Serializable;

/**
 * WORD文档 表格pojo
 */
public class Table extends Container<Row> implements Serializable {

    private int rowIndex;

    private int colIndex;

    public Table() {
        this.type = "Table";
    }


}
