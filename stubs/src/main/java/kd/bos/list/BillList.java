// Stand-in for the platform's list grid: the rows it shows, the ones a user selected, and row clicks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private ListSelectedRow currentRow;
    private FilterParameter queryFilter;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** A user's click on a row: it is selected, or unselected where it was; the listeners hear it. */
    public void clickRow(Object pk) {
        ListSelectedRow row = null;
        ListSelectedRowCollection all = ((ListView) getView()).getCurrentListAllRowCollection();
        for (int i = 0; i < all.size(); i++) {
            if (String.valueOf(all.get(i).getPrimaryKeyValue()).equals(String.valueOf(pk))) {
                row = all.get(i);
                entryState.setFocusRow(i);
            }
        }
        if (row == null) {
            row = new ListSelectedRow(pk);
        }
        currentRow = row;
        if (!selectedRows.removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(pk)))) {
            selectedRows.add(row);
        }
        ListRowClickEvent e = new ListRowClickEvent(this, row);
        for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
            listener.listRowClick(e);
        }
    }

    /** The list's own query filter, beside the filters it was opened with. */
    public void setQueryFilterParameter(FilterParameter queryFilter) {
        this.queryFilter = queryFilter;
    }

    public List<QFilter> queryFilters() {
        return queryFilter == null || queryFilter.getQFilters() == null ? new ArrayList<>() : queryFilter.getQFilters();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void clearSelection() {
        selectedRows.clear();
        currentRow = null;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.clear();
        selectedRows.addAll(rows);
    }

    /** Selects the rows at these indexes of the rows shown. */
    public void selectRows(int[] rowIndexes) {
        ListSelectedRowCollection all = ((ListView) getView()).getCurrentListAllRowCollection();
        selectedRows.clear();
        for (int index : rowIndexes) {
            if (index >= 0 && index < all.size()) {
                selectedRows.add(all.get(index));
            }
        }
    }

    /** The list shows its rows again, after its filters. */
    public void refresh() {
        ((ListView) getView()).printRows();
    }

    public void setDefaultView(String viewKey) {
    }

    public String getBillFormId() {
        return ((ListView) getView()).getBillFormId();
    }

    public String getEntityId() {
        return getBillFormId();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public IListModel getListModel() {
        return new ListModel((ListView) getView());
    }
}
