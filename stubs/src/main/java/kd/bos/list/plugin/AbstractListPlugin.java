// Stand-in for the platform's list plug-in.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The values chosen in the list's filter panel. */
    public ControlFilters getControlFilters() {
        return ((ListView) getView()).getControlFilters();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** The main organisations chosen in the list's filter on the entity's main organisation field. */
    protected List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        String mainOrg = EntityMetadataCache.getDataEntityType(((ListView) getView()).getBillFormId()).getMainOrg();
        if (mainOrg != null) {
            getControlFilters().getFilter(mainOrg + ".id").forEach(id -> ids.add(Long.valueOf(String.valueOf(id))));
        }
        return ids;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }
}
