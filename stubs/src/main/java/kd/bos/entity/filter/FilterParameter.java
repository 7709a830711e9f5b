// Stand-in for the platform's query parameter of a list: its filters and order.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private final List<QFilter> qFilters;

    /**
     * The orderBy argument is dropped in this stub, while the platform's FilterParameter keeps it
     * and returns it from getOrderBy.
     */
    public FilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
