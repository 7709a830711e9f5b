// Stand-in for the platform's parameters of a list to show (also the F7 selection list).
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ControlFilters controlFilters = new ControlFilters();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The values the user chose in the list's filter panel. */
    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
