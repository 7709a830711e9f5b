// Stand-in for the platform's list view.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Operations;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * The records of an entity that its filters let through (its own, the filter panel's and the
 * plug-ins' setFilter ones), with the entity's list plug-ins, its filter panel, its selected rows
 * and, for a tree list, the tree of groups beside it; "new" shows the entity's form.
 */
public class ListView extends FormView implements IListView {
    private final TreeListModel treeModel = new TreeListModel();

    public ListView(Session session, ListShowParameter parameter, FormView parent) {
        super(session, parameter, parent);
    }

    @Override
    protected String metaId() {
        return getBillFormId();
    }

    public ControlFilters getControlFilters() {
        return ((ListShowParameter) parameter).getControlFilters();
    }

    /** The form's controls, then those only its list has. */
    @Override
    protected List<JSONObject> controlNodes() {
        List<JSONObject> nodes = super.controlNodes();
        nodes.addAll(meta.listControls());
        return nodes;
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    protected List<String> pluginNames() {
        return meta.listPlugins();
    }

    /** The list's "modify": the bill of the row last clicked opens for editing, from this list. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        ListSelectedRow row = "modify".equals(operateKey) ? ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo() : null;
        if (row == null) {
            return super.invokeOperation(operateKey, option);
        }
        kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(row.getPrimaryKeyValue());
        bill.setStatus(kd.bos.bill.OperationStatus.EDIT);
        showForm(bill);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        T control = super.getControl(key);
        if (control == null && "billlistap".equals(key)) {
            BillList list = new BillList();
            list.setKey(key);
            list.setView(this);
            addControl(list);
            return (T) list;
        }
        return control;
    }

    @Override
    protected void bindData() {
        filterPanel();
        tree();
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        printRows();
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** The list's common filter columns (metadata "filterColumns"), as the plug-ins set them up. */
    private void filterPanel() {
        JSONArray names = (JSONArray) meta.attr("filterColumns");
        if (names == null) {
            return;
        }
        List<FilterColumn> columns = new ArrayList<>();
        names.forEach(name -> columns.add(new CommonBaseDataFilterColumn((String) name)));
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        }
        for (FilterColumn column : columns) {
            List<String> items = new ArrayList<>();
            for (ComboItem item : ((CommonBaseDataFilterColumn) column).getComboItems()) {
                items.add(item.getValue() + " " + item.getCaption());
            }
            items.sort(null);
            session.print("[filter] " + column.getFieldName() + ": " + String.join(", ", items));
        }
    }

    /** A tree list's groups (the entity of its metadata "treeGroup" field), in the order the plug-ins ask for. */
    private void tree() {
        String groupField = (String) meta.attr("treeGroup");
        if (groupField == null) {
            return;
        }
        RefreshNodeEvent e = new RefreshNodeEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).refreshNode(e);
            }
        }
        String groupEntity = ((BasedataProp) model.getProperty(groupField)).getBaseEntityId();
        List<DynamicObject> groups = Store.find(groupEntity, null, (String) treeModel.getQueryParas().get("order"), -1);
        session.printRecords("[tree] " + groupEntity, groups, "nodes");
    }

    /** The records the list shows: those that pass its filters. */
    public List<DynamicObject> rows() {
        return Store.find(getBillFormId(), filters().toArray(new QFilter[0]), null, -1);
    }

    /** The list's filters: those it was opened with, its own, the filter panel's and the plug-ins' setFilter ones. */
    public List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        Object list = getControl("billlistap");
        if (list instanceof BillList) {
            filters.addAll(((BillList) list).queryFilters());
        }
        getControlFilters().chosen().forEach((field, values) -> filters.add(new QFilter(field, "in", values)));
        SetFilterEvent e = new SetFilterEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        filters.addAll(e.getQFilters());
        filters.addAll(e.getBasedataCoreQFilters());
        return filters;
    }

    /** The rows the list shows, as rows of a list. */
    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((BillList) getControl("billlistap")).allRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo();
    }

    @Override
    public int getFocusRow() {
        return ((BillList) getControl("billlistap")).getEntryState().getFocusRow();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    /** The rows the list shows, the selected ones marked. */
    public void printRows() {
        List<DynamicObject> rows = rows();
        session.print("[list] " + getBillFormId() + ": " + rows.size() + " rows");
        List<String> selected = new ArrayList<>();
        ((BillList) getControl("billlistap")).getSelectedRows().forEach(r -> selected.add(String.valueOf(r.getPrimaryKeyValue())));
        for (DynamicObject row : rows) {
            session.print("  " + Session.label(row) + (selected.contains(String.valueOf(row.getPkValue())) ? " (selected)" : ""));
        }
    }

    /**
     * "new" shows the entity's form for new data (the list plug-ins hear beforeShowBill first); an
     * entity's operation runs on the selected rows, and "copy" then shows the focused row's record as
     * a copy; a list-only key does no work of its own.
     */
    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if ("new".equals(operateKey)) {
            showBill(null);
            return new OperationResult();
        }
        if (!Operations.isOperation(getBillFormId(), operateKey)) {
            return new OperationResult();
        }
        List<DynamicObject> selected = new ArrayList<>();
        for (Object pk : ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues()) {
            DynamicObject record = Store.load(getBillFormId(), pk);
            if (record != null) {
                selected.add(record);
            }
        }
        if (selected.isEmpty()) {
            // the platform runs no list operation without selected rows
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            none.setMessage("请选择要执行的数据。");
            return none;
        }
        OperationResult result = Operations.execute(operateKey, getBillFormId(), selected.toArray(new DynamicObject[0]), option);
        if ("copy".equals(operateKey) && result.isSuccess() && getCurrentSelectedRowInfo() != null) {
            showBill(getCurrentSelectedRowInfo().getPrimaryKeyValue());
        }
        return result;
    }

    /** Shows the entity's form (the list plug-ins hear beforeShowBill first): for new data, or as a copy of the record copyOf. */
    private void showBill(Object copyOf) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        if (copyOf != null) {
            bill.setPkId(copyOf);
            bill.setCustomParam("iscopy", "true");
        }
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(e);
            }
        }
        showForm(bill);
    }
}
