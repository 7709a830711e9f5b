// Stand-in for the platform's list view: the records of an entity that its filters let through,
// with the entity's list plug-ins, its filter panel, its selected rows and, for a tree list, the
// tree of groups beside it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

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
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Operations;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeListModel treeModel = new TreeListModel();

    public ListView(Session session, ListShowParameter parameter, FormView parent) {
        super(session, parameter, parent);
    }

    @Override
    protected String metaId() {
        return getBillFormId();
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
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
        printRows();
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
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        Object list = getControl("billlistap");
        if (list instanceof BillList) {
            filters.addAll(((BillList) list).queryFilters());
        }
        return Store.find(getBillFormId(), filters.toArray(new QFilter[0]), null, -1);
    }

    /** The rows the list shows, as rows of a list. */
    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject record : rows()) {
            all.add(new ListSelectedRow(record.getPkValue()));
        }
        return all;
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

    public void printRows() {
        session.printRecords("[list] " + getBillFormId(), rows(), "rows");
    }

    /** An entity's operation runs on the selected rows; a list-only key does no work of its own. */
    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option) {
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
        return Operations.execute(operateKey, getBillFormId(), selected.toArray(new DynamicObject[0]), option);
    }
}
