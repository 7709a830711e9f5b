// Stand-in for the platform's parameters of a bill form to show.
package kd.bos.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private String billTypeId;
    private String cachePageId;
    private final List<String> custPlugins = new ArrayList<>();

    /** The bill's status as opened, from the form's status (new, edit, view). */
    public BillOperationStatus getBillStatus() {
        return getStatus() == OperationStatus.ADDNEW ? BillOperationStatus.ADDNEW
                : getStatus() == OperationStatus.VIEW ? BillOperationStatus.VIEW : BillOperationStatus.EDIT;
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setCachePageId(String cachePageId) {
        this.cachePageId = cachePageId;
    }

    /** A plug-in added to the form for this showing only. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }
}
