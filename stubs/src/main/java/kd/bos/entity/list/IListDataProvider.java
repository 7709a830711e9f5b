// Stand-in for the platform's provider of a list's rows: the filters it queries with.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface IListDataProvider {
    List<QFilter> getQFilters();
}
