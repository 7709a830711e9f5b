// Stand-in for the platform's field control in form metadata: the control and the field it edits.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
    private Field field;
    private boolean fireUpdEvt;
    private boolean quickAddNew = true;
    private boolean f7MultipleSelect;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("fireupdevt", fireUpdEvt);
        control.put("quickaddnew", quickAddNew);
        control.put("f7multipleselect", f7MultipleSelect);
        if (field != null) {
            control.put("field", field.getClass().getSimpleName());
            control.put("mustinput", field.isMustInput());
        }
        return control;
    }
}
