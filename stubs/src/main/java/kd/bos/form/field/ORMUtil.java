// Stand-in for the platform's helper from a bill type to the form (layout) it opens with, read from the store.
package kd.bos.form.field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ORMUtil {
    public static String getFormIdByBillTypeId(Long billTypeId) {
        DynamicObject billType = billTypeId == null ? null : Store.load("bos_billtype", billTypeId);
        if (billType == null || !billType.containsProperty("billformid")) {
            return null;
        }
        Object form = billType.get("billformid");
        return form instanceof DynamicObject ? ((DynamicObject) form).getString("number") : (String) form;
    }
}
