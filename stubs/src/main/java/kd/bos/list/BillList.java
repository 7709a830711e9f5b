// Stand-in for the platform's list grid: the rows a user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** A user's click on a row: it is selected, or unselected where it was. */
    public void clickRow(Object pk) {
        if (!selectedRows.removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(pk)))) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }
}
