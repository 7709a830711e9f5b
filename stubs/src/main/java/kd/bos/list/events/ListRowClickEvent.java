// Stand-in for the platform's event of a click on a list's row.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow row;

    public ListRowClickEvent(Object source, ListSelectedRow row) {
        super(source);
        this.row = row;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return row;
    }
}
