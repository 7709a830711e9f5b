// Stand-in for the platform's event that a tree list reloads its nodes.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
