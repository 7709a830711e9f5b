// Stand-in for the platform's event of a click on a list's hyperlink.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    public HyperLinkClickArgs(Object source) {
        super(source);
    }
}
