// Stand-in for the platform's browser editor's answer with whether a field was revised.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeIsFieldReviseEvent extends EventObject {
    public WebOfficeIsFieldReviseEvent(Object source) {
        super(source);
    }
}
