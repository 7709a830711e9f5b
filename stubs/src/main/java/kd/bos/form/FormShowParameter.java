// Stand-in for the platform's parameters of a form to show: its id, status, custom parameters, open style and close call-back.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean hasRight;
    private final Map<String, Object> customParams = new HashMap<>();
    private final FormConfig formConfig = new FormConfig();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        if (pageId == null) {
            // made on first ask, as the platform does, so an opener can keep it before showing
            pageId = UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The app the form is served by. */
    public String getServiceAppId() {
        return appId;
    }

    /** The form's name: its caption. */
    public String getFormName() {
        return caption;
    }

    /** The parameter the form was shown with. */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public FormConfig getFormConfig() {
        formConfig.entityTypeId = formId;
        return formConfig;
    }

    /** Stand-in for the platform's configuration of a form: the entity it edits. */
    public static class FormConfig {
        private String entityTypeId;

        public String getEntityTypeId() {
            return entityTypeId;
        }
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** A list reaches the form as the platform passes it, as JSON: a JSONArray. */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value instanceof java.util.Collection && !(value instanceof com.alibaba.fastjson.JSONArray)
                ? new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<Object>((java.util.Collection<?>) value)) : value);
    }
}
