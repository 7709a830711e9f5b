// Stands in for the platform's condition editor (form mscon_enablecondition): the user types the expression and its description.
package kd.bos.host;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class EnableCondition extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    /** The condition being edited ("formula", a CRCondition JSON) fills the two fields. */
    @Override
    public void afterBindData(EventObject e) {
        String formula = getView().getFormShowParameter().getCustomParam("formula");
        if (formula != null && !formula.isEmpty()) {
            JSONObject condition = JSON.parseObject(formula);
            getModel().setValue("expression", condition.getString("expression"));
            getModel().setValue("exprdesc", condition.getString("exprDesc"));
        }
    }

    /** OK returns the CRCondition JSON to the form that opened the editor, and closes it. */
    @Override
    public void click(EventObject e) {
        JSONObject condition = new JSONObject(true);
        condition.put("expression", getModel().getValue("expression"));
        condition.put("exprDesc", getModel().getValue("exprdesc"));
        getView().returnDataToParent(condition.toJSONString());
        getView().close();
    }
}
