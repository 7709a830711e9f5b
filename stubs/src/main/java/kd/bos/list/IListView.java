// Stand-in for the platform's list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    ListSelectedRow getCurrentSelectedRowInfo();

    int getFocusRow();
}
