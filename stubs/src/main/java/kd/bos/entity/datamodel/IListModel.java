// Stand-in for the platform's data model of a list.
package kd.bos.entity.datamodel;

import kd.bos.entity.list.IListDataProvider;

public interface IListModel {
    IListDataProvider getProvider();
}
