/*
 * Dialog for setting variable fields. It takes a list of variables from the custom parameter
 * "leafData", shows one entry row per variable, and when OK is clicked returns the rows to the
 * parent form as maps, then closes. The keys differ in each direction: incoming maps use "id" and
 * "text", while returned maps use "id", "name" and "displayName".
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description: 变量字段设置界面
 */
public class VarDataSettingPlugin extends AbstractFormPlugin {



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = this.getControl("btnok");
        btnok.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Each map is read only for "id" and "text"; without the parameter the entry starts empty.
        List<Map<String, String>> varList = (List<Map<String, String>>) showParameter.getCustomParam("leafData");
        if (varList != null) {
            // 变量列表
            IDataModel model = this.getModel();
            for (Map<String, String> varInfo : varList) {
                String id = varInfo.get("id");
                String text = varInfo.get("text");
                int index = model.createNewEntryRow("entryentity");
                model.setValue("varname", text, index);
                model.setValue("varnumber", id, index);
                // The display name starts out equal to the variable's text and may be edited in
                // the row.
                model.setValue("displayname", text, index);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            // Only the OK button is handled; clicks from other buttons do nothing here.
            if ("btnok".equals(key)) {
                List<Map<String, String>> varList = new ArrayList<>();
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject row : entryentity) {
                    String varnumber = row.getString("varnumber");
                    String varname = row.getString("varname");
                    String displayname = row.getString("displayname");
                    Map<String, String> varInfo = new HashMap<>();
                    varInfo.put("id", varnumber);
                    varInfo.put("name", varname);
                    varInfo.put("displayName", displayname);
                    varList.add(varInfo);
                }
                // The data is returned before the dialog closes, as one map per row in entry
                // order, so the parent receives any edited display names.
                this.getView().returnDataToParent(varList);
                this.getView().close();
            }
        }
    }


}
