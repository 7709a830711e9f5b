// Stand-in for the platform's custom control: a front-end component the plug-ins send data to (printed by the session).
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.host.Session;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        Session.current().print("[control] " + getKey() + " data: " + data);
    }
}
