// Stand-in for the platform's browser editor's answer with the document-changed check.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeDocChangeEvent extends EventObject {
    public WebOfficeDocChangeEvent(Object source) {
        super(source);
    }
}
