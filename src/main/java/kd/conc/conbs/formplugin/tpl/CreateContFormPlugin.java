/*
 * Runs a dialog that collects an organization and a contract type and hands them back to the view
 * that opened it. orgfield defaults from the "org" custom parameter or the current org, and
 * choosing an org clears the type. Both F7 pickers are filtered by the entity type of the parent
 * list view. The OK button serializes the two ids into a ContractCreateData under "data" and
 * closes the dialog.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ContractCreateInfoHelper;
import kd.conc.conbs.common.enums.CreateTypeEnum;
import kd.conc.conbs.common.pojo.ContractCreateData;

public class CreateContFormPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getControl("btnok");
        button.addClickListener(this);

        BasedataEdit conttype = (BasedataEdit) this.getView().getControl("conttype");
        if (conttype != null) {
            conttype.addBeforeF7SelectListener(this);
        }

        BasedataEdit orgfield = (BasedataEdit) this.getView().getControl("orgfield");
        if (orgfield != null) {
            orgfield.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        JSONArray orgList = (JSONArray) this.getView().getFormShowParameter().getCustomParam("org");
        // Only the first element of the org list is used; an empty string falls back to the
        // current org, and a missing or empty list leaves orgfield unset.
        if (null != orgList && orgList.size() > 0) {
            String org = (String) orgList.get(0);
            if (!"".equalsIgnoreCase(org)) {
                // The org id arrives as text; a non-numeric value makes Long.valueOf throw.
                this.getModel().setValue("orgfield", Long.valueOf(org));
                this.getView().updateView("orgfield");
            } else {
                //获取当前主组织id
                Long  mainOrgId = RequestContext.get().getOrgId();
                this.getModel().setValue("orgfield",mainOrgId);
                this.getView().updateView("orgfield");
            }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        if ("btnok".equalsIgnoreCase(control.getKey())) {
            HashMap<String, Object> returnMap = new HashMap<>();
            Object org = getModel().getValue("orgfield");
            Object conttype = getModel().getValue("conttype");
            // Both fields must be filled; otherwise the click does nothing and the dialog stays
            // open.
            if (null != org && conttype != null) {
                String orgfiled = String.valueOf(((DynamicObject) org).getPkValue());
                String typefiled = String.valueOf(((DynamicObject) conttype).getPkValue());
                ContractCreateData data = new ContractCreateData(orgfiled, typefiled, null, false, null, null);
                data.setCreateType(CreateTypeEnum.CREATE_FORM);
                String attaStr = SerializationUtils.toJsonString(data);
                returnMap.put("data", attaStr);
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Filters apply only when the parent was opened as a list; this check also guards the
        // ListView cast in getContractEntityNumber.
        if(!(this.getView().getParentView().getFormShowParameter() instanceof ListShowParameter)){
            return;
        }
        String billFormId = this.getContractEntityNumber();
        switch (key) {
            case "conttype": {
                QFilter contTypeFilter = ContractCreateInfoHelper.getContTypeFilterWithCreateForm(billFormId);
                // The type filter replaces the picker's list filter, while the org filter is added
                // to its existing QFilters.
                formShowParameter.getListFilterParameter().setFilter(contTypeFilter);
                break;
            }
            case "orgfield": {
                String appId = this.getView().getFormShowParameter().getAppId();
                QFilter filter = null;
                // The org filter is built only when the dialog has an app id, and added only when
                // the helper returns one.
                if (StringUtils.isNotEmpty(appId)) {
                    filter = ContractCreateInfoHelper.getOrgFilter(appId,billFormId);
                }

                if (filter != null) {
                    formShowParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("orgfield".equals(name)) {
            // Resetting conttype forces the type to be picked again after each org change.
            changeOrg();
        }
    }

    /**
     * 变更组织时清空合同类型
     */
    private void changeOrg() {
        //重置合同类型的值
        this.getModel().setValue("conttype", null);
    }

    private  String getContractEntityNumber(){
        ListView view =(ListView) this.getView().getParentView();
        return view.getEntityTypeId();
    }

}
