// Stand-in for the platform's event of closing several tab pages.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabBatchCloseEvent extends EventObject {
    public TabBatchCloseEvent(Object source) {
        super(source);
    }
}
