// Stand-in for the platform's model of a list: what gives the list its rows.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.orm.query.QFilter;

public class ListModel implements IListModel {
    private final ListView view;

    public ListModel(ListView view) {
        this.view = view;
    }

    @Override
    public IListDataProvider getProvider() {
        return new ListDataProvider();
    }

    /** Stand-in for the platform's list data provider: the filters the list's rows pass. */
    public class ListDataProvider implements IListDataProvider {
        @Override
        public List<QFilter> getQFilters() {
            return view.filters();
        }
    }
}
