// Stand-in for the platform's event of a search in a filter panel: the quick-search filters.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, List<QFilter> fastQFilters) {
        super(source);
        this.fastQFilters = fastQFilters;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
