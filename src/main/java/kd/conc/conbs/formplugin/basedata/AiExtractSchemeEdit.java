/*
 * Edit-page plugin for a contract extraction scheme that manages only its enable condition. The
 * three getters give the IEnableConditionPlugin contract the keys of the entity, condition JSON
 * and condition description fields. Choosing another entity clears the condition, and emptying the
 * description clears the stored JSON. Clicking the description opens the condition dialog, and the
 * callback with the same action id passes the returned string to updateEnableCondition. Closing
 * the page calls cancelJsonChangeTips.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.conc.conbs.formplugin.tpl.IEnableConditionPlugin;

/**
 * @Descriptoin 合同抽取方案编辑页面插件
 */
public class AiExtractSchemeEdit extends AbstractBasePlugIn implements IEnableConditionPlugin {


    @Override
    public void registerListener(EventObject e) {
        // The key names both the clickable control and the description field handled in
        // propertyChanged.
        this.addClickListeners("enablecondition");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        for (ChangeData changeData : changeSet) {
            changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            switch (name) {

                // The condition is tied to the field named by getEntityField, so any change of
                // entity clears it.
                case "entity":
                    clearCondition();
                    break;
                case "enablecondition":
                    // Only an emptied description clears the JSON; a non-empty value leaves it
                    // unchanged.
                    if (StringUtils.isEmpty((String) newValue)) {
                        clearConditionJson();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        IFormView view = this.getView();
        if (view == null) {
            return;
        }
        Control control = (Control) evt.getSource();
        if (control == null) {
            return;
        }
        String key = control.getKey();
        if ("enablecondition".equals(key)) {
            // The action id must equal the one tested in closedCallBack for the result to be
            // applied.
            showEnableCondition(new CloseCallBack(this,"enablecondition"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("enablecondition".equals(actionId)) {
            updateEnableCondition((String) closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        cancelJsonChangeTips();
    }

    @Override
    public String getEntityField() {
        // The returned keys must match the field keys of the page's metadata.
        return "entity";
    }

    @Override
    public String getConditionJsonField() {
        return "enableconditionjson_tag";
    }

    @Override
    public String getConditionDescField() {
        return "enablecondition";
    }

}
