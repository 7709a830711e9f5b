// Stand-in for the platform's browser editor's answer with the bookmark check result.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkCheckEvent extends EventObject {
    public WebOfficeBookmarkCheckEvent(Object source) {
        super(source);
    }
}
