// Stand-in for the platform's list grid, of a list or inside a form: the rows it shows, the ones a user selected, and row clicks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private ListSelectedRow currentRow;
    private FilterParameter queryFilter;
    private String billFormId;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** The records shown: the list view's, or, for a list inside a form, its entity's that pass its filter. */
    private List<DynamicObject> rows() {
        if (getView() instanceof ListView) {
            return ((ListView) getView()).rows();
        }
        return Store.find(billFormId, queryFilters().toArray(new QFilter[0]), null, -1);
    }

    /** The rows shown, each with its place on the page and its bill number. */
    public ListSelectedRowCollection allRows() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject record : rows()) {
            ListSelectedRow row = new ListSelectedRow(record.getPkValue());
            row.setRowKey(all.size());
            row.setBillNo(record.containsProperty("billno") ? record.getString("billno") : null);
            all.add(row);
        }
        return all;
    }

    /** A user's click on a row: it is selected, or unselected where it was; the listeners hear it. */
    public void clickRow(Object pk) {
        ListSelectedRow row = null;
        ListSelectedRowCollection all = allRows();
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
        ListSelectedRowCollection all = allRows();
        selectedRows.clear();
        for (int index : rowIndexes) {
            if (index >= 0 && index < all.size()) {
                selectedRows.add(all.get(index));
            }
        }
    }

    /** The list shows its rows again, after its filters. */
    public void refresh() {
        if (getView() instanceof ListView) {
            ((ListView) getView()).printRows();
        } else {
            Session.current().printRecords("[list] " + billFormId, rows(), "rows");
        }
    }

    public void setDefaultView(String viewKey) {
    }

    public String getBillFormId() {
        return getView() instanceof ListView ? ((ListView) getView()).getBillFormId() : billFormId;
    }

    /** The entity of a list inside a form (control metadata "billFormId"). */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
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
