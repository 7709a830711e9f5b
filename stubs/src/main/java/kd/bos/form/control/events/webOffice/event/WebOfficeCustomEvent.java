// Stand-in for the platform's browser editor's answer with a custom parameter.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.Map;

public class WebOfficeCustomEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> data;

    public WebOfficeCustomEvent(Object source, Map<String, Object> data) {
        super(source);
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
