// Stand-in for the platform's browser editor's answer with all check boxes.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeCheckboxEvent extends EventObject {
    public WebOfficeCheckboxEvent(Object source) {
        super(source);
    }
}
