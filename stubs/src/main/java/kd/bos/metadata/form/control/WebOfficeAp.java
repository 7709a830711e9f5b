// Stand-in for the platform's web office control in form metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class WebOfficeAp extends ControlAp<Object> {
}
