// Stand-in for the platform's list view: the records of an entity that its filters let through,
// with the entity's list plug-ins.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    public ListView(Session session, ListShowParameter parameter, FormView parent) {
        super(session, parameter, parent);
    }

    @Override
    protected String metaId() {
        return getBillFormId();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    @Override
    protected List<String> pluginNames() {
        return meta.listPlugins();
    }

    @Override
    protected void bindData() {
        printRows();
    }

    /** The records the list shows: those that pass its filters. */
    public List<DynamicObject> rows() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        return Store.find(getBillFormId(), filters.toArray(new QFilter[0]),
                ((ListShowParameter) parameter).getListFilterParameter().getOrderBy(), -1);
    }

    public void printRows() {
        List<DynamicObject> rows = rows();
        session.print("[list] " + getBillFormId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            session.print("  " + Session.label(row));
        }
    }
}
