// Stand-in for the platform's browser editor's answer with the open status.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeOpenStatusEvent extends EventObject {
    public WebOfficeOpenStatusEvent(Object source) {
        super(source);
    }
}
