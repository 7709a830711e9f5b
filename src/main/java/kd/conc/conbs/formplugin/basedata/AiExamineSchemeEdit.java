/*
 * Edit-page plugin for a contract review scheme that keeps an enable condition and per-row review
 * items consistent. The three getters give the IEnableConditionPlugin contract the keys of the
 * entity, condition JSON and condition description fields. Choosing another entity clears the
 * condition, and emptying the description clears only the stored JSON. Clicking the description
 * opens the condition dialog, and its callback, matched by action id, passes the returned string
 * to updateEnableCondition. Picking a review item in a row copies that item's keyword, review rule
 * and search rules into the same row.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.conc.conbs.formplugin.tpl.IEnableConditionPlugin;

/**
 * @Descriptoin 合同对象审核方案编辑页面插件
 */
public class AiExamineSchemeEdit extends AbstractBasePlugIn implements IEnableConditionPlugin {


    @Override
    public void registerListener(EventObject e) {
        // The same key is also a model field, so it reaches both click() and propertyChanged().
        this.addClickListeners("enablecondition");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // The property name is the same for every entry in the change set, so each entry takes the
        // same branch and the entity branch clears once per entry.
        String name = e.getProperty().getName();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            switch (name) {
                case "examineitem":
                    // The row index is passed on so that the derived fields are written into the
                    // row whose item changed, not into the focused row.
                    changeCheckItem((DynamicObject) newValue,rowIndex);
                    break;
                case "entity":
                    clearCondition();
                    break;
                case "enablecondition":
                    // Only an emptied description drops the JSON; a non-empty value leaves the
                    // JSON as it is.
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
            // The action id given here must equal the one checked in closedCallBack, or the dialog
            // result is ignored.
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

    /**
     * 审核要素行选择改变时，改变该行的审核规则、检索规则与关键字
     */
    private void changeCheckItem(DynamicObject newValue, int rowIndex) {
        if (newValue != null) {
            String keyword = newValue.getLocaleString("keyword").getLocaleValue();
            DynamicObjectCollection searchruleentity = newValue.getDynamicObjectCollection("searchruleentity");

            TextEdit comment = (TextEdit)this.getView().getControl("searchrule");
            MuliLangTextProp testField = (MuliLangTextProp)comment.getProperty();
            // The limit comes from the metadata of the searchrule field, so the stored JSON string
            // always fits in that field.
            int maxLength = testField.getMaxLenth();
            List<String> searchRules = new ArrayList<>();
            for (DynamicObject searchRuleEntry : searchruleentity) {
                String searchrule = searchRuleEntry.getLocaleString("searchrule").getLocaleValue();
                if (StringUtils.isNotEmpty(searchrule)) {
                    // Stops at the first rule that would overflow, and later shorter rules are not
                    // tried. The length counted is that of the serialized JSON, including the
                    // brackets, quotes and commas added when serializing.
                    searchRules.add(searchrule);
                    // For example, with a limit of 20 and rules abcdef and ghijklmnop, compact
                    // JSON gives 10 characters for the first and 23 with both, so only the first
                    // rule is kept.
                    if (SerializationUtils.toJsonString(searchRules).length() > maxLength) {
                        searchRules.remove(searchRules.size() - 1);
                        break;
                    }
                }
            }
            // An empty list, whether there were no rules, all were empty or the first one already
            // overflows, stores null rather than an empty JSON array.
            if (!searchRules.isEmpty()) {
                this.getModel().setValue("searchrule", SerializationUtils.toJsonString(searchRules), rowIndex);
            }else{
                this.getModel().setValue("searchrule",null, rowIndex);
            }
            this.getModel().setValue("keyword",keyword, rowIndex);
            // Only the value in the current locale is copied into a new LocaleString, so the
            // item's texts in other languages are not carried over.
            this.getModel().setValue("examinerule",new LocaleString(newValue.getLocaleString("examinerule").getLocaleValue()), rowIndex);
        }else{
            // When the item is cleared, all three derived fields are reset, so no stale rule stays
            // on the row.
            this.getModel().setValue("examinerule",null, rowIndex);
            this.getModel().setValue("searchrule",null, rowIndex);
            this.getModel().setValue("keyword",null, rowIndex);
        }

    }
}
