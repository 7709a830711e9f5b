// Stand-in for the platform's flex panel in form metadata.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ContainerAp<Object> {
    /** The panel as a runtime control: one field editor for each item, by the item's key. */
    public Container buildRuntimeControl() {
        Container panel = new Container();
        panel.setKey(getKey());
        for (ControlAp<?> item : getItems()) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(item.getKey());
            panel.getItems().add(edit);
        }
        return panel;
    }
}
