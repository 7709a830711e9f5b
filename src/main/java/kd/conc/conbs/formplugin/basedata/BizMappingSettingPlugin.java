/*
 * Plugin for the embedded settings form opened for one mapping row. On creation it sets fieldtype
 * from the class of the mapped field's property, either date/time or amount, and restores the
 * stored format only if the stored settings were made for the same field type. Every property
 * change pushes the current settings to the parent through its page cache and its "updatesettings"
 * operation. Closing returns the same payload through returnDataToParent, and the payload holds
 * entryId, entrySeq and a JSON settings string.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.conc.conbs.business.helper.EntityTypeHelper;

/**
 * 业务字段映射-字段设置插件
 *
 */
public class BizMappingSettingPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            String entity = (String)customParams.get("entity");
            String settings = (String)customParams.get("settings");
            Object entryId = customParams.get("entryId");
            String field = (String)customParams.get("field");
            // The field type is looked up only when entity, field and entryId were all passed;
            // other property classes leave fieldtype unset.
            if (StringUtils.isNotEmpty(entity) && StringUtils.isNotEmpty(field) && entryId != null) {
                IDataEntityProperty property = EntityTypeHelper.findLeafProperty(entity, field);
                if (property != null) {
                    if (property instanceof DateTimeProp) {
                        this.getModel().setValue("fieldtype", "DateTimeProp");// 日期

                    }
                    if (property instanceof AmountProp) {
                        this.getModel().setValue("fieldtype", "AmountProp");// 金额

                    }
                }
            }
            if (StringUtils.isNotEmpty(settings)) {
                Map<String, String> settingsMap = SerializationUtils.fromJsonString(settings, Map.class);
                String fieldType = settingsMap.get("fieldType");
                String curFieldType = (String)this.getModel().getValue("fieldtype");
                // Stored formats apply only to the same field type. Example: settings saved with
                // fieldType "DateTimeProp" are ignored when the field is now an AmountProp, so no
                // date format lands on an amount field.
                if (StringUtils.isNotEmpty(fieldType) && fieldType.equals(curFieldType)) {
                    switch (curFieldType) {
                        case "DateTimeProp":
                            String dateformat = settingsMap.get("dateformat");
                            this.getModel().setValue("dateformat", dateformat);
                            break;
                        case "AmountProp":
                            String amountformat = settingsMap.get("amountformat");
                            this.getModel().setValue("amountformat", amountformat);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView parentView = this.getView().getParentView();
        // Without a parent view, such as when the form is opened on its own, nothing is sent.
        if (parentView != null) {

            Map<String, Object> retureData = this.getReturnData();

            IPageCache parentPageCache = parentView.getPageCache();
            // The cache key must be "retureData" because the parent's afterDoOperation reads that
            // key when "updatesettings" runs; sendFormAction then pushes the parent's resulting
            // updates to the client.
            parentPageCache.put("retureData", SerializationUtils.toJsonString(retureData));

            parentView.invokeOperation("updatesettings");
            this.getView().sendFormAction(parentView);
        }
    }

    private Map<String, Object> getReturnData() {
        // Builds the payload: the settings JSON holds fieldType and only the format key for that
        // type, e.g. {"fieldType":"AmountProp","amountformat":...}. With no fieldtype only the
        // fieldType entry is stored.
        Map<String, Object> retureData = new HashMap<>();
        String fieldtype = (String)this.getModel().getValue("fieldtype");
        retureData.put("entryId", this.getView().getFormShowParameter().getCustomParam("entryId"));
        retureData.put("entrySeq", this.getView().getFormShowParameter().getCustomParam("entrySeq"));
        Map<String, String> settingsMap = new HashMap<>();
        settingsMap.put("fieldType", fieldtype);
        if (StringUtils.isNotEmpty(fieldtype)) {
            switch (fieldtype) {
                case "DateTimeProp":
                    settingsMap.put("dateformat", (String)this.getModel().getValue("dateformat"));
                    break;
                case "AmountProp":
                    settingsMap.put("amountformat", (String)this.getModel().getValue("amountformat"));
                    break;
                default:
                    break;
            }
        }
        retureData.put("settings", SerializationUtils.toJsonString(settingsMap));
        return retureData;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The returned JSON reaches the parent's "bizsetting" close callback, which writes
        // settings into settings_tag of row entrySeq.
        super.beforeClosed(e);
        Map<String, Object> retureData = this.getReturnData();
        this.getView().returnDataToParent(SerializationUtils.toJsonString(retureData));
    }
}
