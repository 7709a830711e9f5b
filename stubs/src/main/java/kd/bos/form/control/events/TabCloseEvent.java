// Stand-in for the platform's event of closing a tab page.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabCloseEvent extends EventObject {
    public TabCloseEvent(Object source) {
        super(source);
    }
}
