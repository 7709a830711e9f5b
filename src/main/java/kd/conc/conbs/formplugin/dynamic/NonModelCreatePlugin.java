/*
 * Drives the dialog for creating a contract without a template. The user picks an organisation and
 * a contract type, uploads files, and may tick "inteldraw" and a PDF-to-Word option. The
 * organisation is prefilled from the "org" custom parameter, and changing it clears the contract
 * type. F7 lookups for both fields are filtered by the parent list's entity type. "btnok" is
 * disabled when an upload starts and re-enabled after it. On "btnok" the selected ids and
 * attachments, converted to Word when asked, are packed in a ContractCreateData of type
 * CREATE_NONMODELCONT and returned to the parent as JSON under "data".
 */
package kd.conc.conbs.formplugin.dynamic;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ContractCreateInfoHelper;
import kd.conc.conbs.business.helper.ContractPdf2WordHelper;
import kd.conc.conbs.common.enums.CreateTypeEnum;
import kd.conc.conbs.common.pojo.ContractCreateData;

/**
 * 无模板合同创建
 */
public class NonModelCreatePlugin extends AbstractFormPlugin implements ClickListener, UploadListener, BeforeAttachmentUploadListener, BeforeF7SelectListener {

    /**
     * 是否启用PDF转换为word的字段标识
     */
    public static final String ENABLE_PDF_TRANSFORM_TO_WORD_PARAM_KEY = "transformpdf2word";

    /**
     * Records the PDF-to-Word flag read in click.
     */
    private static Log logger = LogFactory.getLog(NonModelCreatePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = getControl("btnok");
        button.addClickListener(this);
        AttachmentPanel panel  = getControl("attachmentpanelap");
        panel.addUploadListener(this);
        panel.addBeforeUploadListener(this);
        // The two lookup fields get listeners only when present, so a layout without either still
        // registers the button and panel listeners.
        kd.bos.form.control.Control conttype = (kd.bos.form.control.Control) getView().getControl("conttype");
        if(conttype != null) {
            ((BasedataEdit) conttype).addBeforeF7SelectListener(this);
        }
        kd.bos.form.control.Control orgfield = (kd.bos.form.control.Control) getView().getControl("orgfield");
        if(orgfield != null) {
            ((BasedataEdit) orgfield).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        JSONArray orgList = (JSONArray) getView().getFormShowParameter().getCustomParam("org");
        // Only the first element is used; e.g. ["100"] sets orgfield to 100, while [""] falls back
        // to the current request's organisation id. A missing or empty list leaves orgfield
        // untouched.
        if(null != orgList && orgList.size() > 0) {
            String org = (String)orgList.get(0);
            if(!"".equalsIgnoreCase(org)) {
                getModel().setValue("orgfield", Long.valueOf(org));
                getView().updateView("orgfield");
            } else {
                Long mainOrgId = RequestContext.get().getOrgId();
                getModel().setValue("orgfield", mainOrgId);
                getView().updateView("orgfield");
            }
        }
        // The flag stays disabled until afterUpload enables it.
        this.getView().setEnable(false, "inteldraw");
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if("attachmentpanelap".equalsIgnoreCase(callbackKey)){
            this.getView().setEnable(true, "inteldraw");
            // Re-enables the button that beforeAttachmentUpload disabled when the upload began.
            this.getView().setEnable(Boolean.TRUE, "btnok");
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if("attachmentpanelap".equalsIgnoreCase(callbackKey)){
            getView().setEnable(false, "inteldraw");
            // Any removal clears the tick, even when other attachments remain.
            getModel().setValue("inteldraw",false);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        if("btnok".equalsIgnoreCase(control.getKey())){
            Map<String,Object> returnMap = new HashMap<>();

            //获取主组织
            Object org = getModel().getValue("orgfield");
            //合同类型
            Object conttype = getModel().getValue("conttype");
            // With either organisation or contract type missing, the click does nothing and the
            // dialog stays open without a message.
            if(null != org && null != conttype){
                String orgfi1led = String.valueOf(((DynamicObject) org).getPkValue());
                String typefiled = String.valueOf(((DynamicObject) conttype).getPkValue());
                //获取附件
                AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                ContractCreateData data = null;
                if (attachmentData != null && attachmentData.size() > 0) {
                    //上传的PDF进行转换
                    Map<String, Object> attachment = attachmentData.get(0);
                    String type = (String) attachment.get("type");
                    List<Map<String, Object>> attachData = null;
                    Object enableTransformToWord = getModel().getValue(ENABLE_PDF_TRANSFORM_TO_WORD_PARAM_KEY);
                    logger.info("【PDF2word】,enable_transform_to_word:{},", enableTransformToWord);
                    // An empty flag value counts as "false"; otherwise its string form is parsed,
                    // e.g. true gives "true" and so TRUE.
                    Boolean enabled = StringUtils.getBooleanValue(ObjectUtils.isEmpty(enableTransformToWord) ? String.valueOf(Boolean.FALSE) : StringUtils.getStringValue(enableTransformToWord));
                    if ("application/pdf".equalsIgnoreCase(type) && enabled) {
                        String tempUrl = (String) attachment.get("url");
                        try {
                            attachData = ContractPdf2WordHelper.transformPdf2Word(tempUrl, attachment.get("name").toString(), "attachmentpanelap", "mscon_nonmodelcont");
                        } catch (KDBizException ex) {
                            // A failed conversion shows the error and returns, leaving the dialog
                            // open.
                            this.getView().showErrorNotification(ex.getMessage());
                            return;
                        }
                    } else {
                        attachData = attachmentData;
                    }
                    //获取附件，判断是否智能拟稿
                    Object inteldraw = getModel().getValue("inteldraw");
                    if (Boolean.TRUE.equals(inteldraw)) {
                        data = new ContractCreateData(orgfi1led, typefiled, true, attachData);
                        Map<String, Object> map = new HashMap<>();
                        map.put("inteldraw", true);
                        data.setData(map);
                    } else {
                        data = new ContractCreateData(orgfi1led, typefiled, attachData);
                    }
                } else {
                    // Unlike the upload-only dialog, no attachment is required here; the flag is
                    // not read and the empty or null list is passed on.
                    data = new ContractCreateData(orgfi1led, typefiled, attachmentData);
                }
                // Every path that reaches this point builds data, so the creation type is always
                // set before serialising.
                data.setCreateType(CreateTypeEnum.CREATE_NONMODELCONT);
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
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        IFormView parentView = this.getView().getParentView();
        // Filters apply only when the parent view is a list; otherwise the lookup opens
        // unfiltered.
        if(parentView == null) {
            return;
        }

        if(!(parentView.getFormShowParameter() instanceof ListShowParameter)) {
            return;
        }
        // getContractEntityNumber casts the parent view to ListView, so it is only reached after
        // the checks above.
        String billFormId = getContractEntityNumber();
        QFilter filter = null;
        switch (key) {
            case "conttype":
                //合同类型过滤
                QFilter contTypeFilter = ContractCreateInfoHelper.getContTypeFilterWithCreateForm(billFormId);
                // The contract type filter replaces the list filter, whereas the organisation
                // filter below is appended to the existing QFilters.
                formShowParameter.getListFilterParameter().setFilter(contTypeFilter);
                break;
            case "orgfield":
                String appId = this.getView().getFormShowParameter().getAppId();
                filter = null;
                // With no app id, no organisation filter is added.
                if(StringUtils.isNotEmpty(appId)) {
                    filter = ContractCreateInfoHelper.getOrgFilter(appId, billFormId);
                }
                if(filter != null) {
                    formShowParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if("orgfield".equals(name)) {
            // Any change to orgfield clears conttype, so a type chosen under the previous
            // organisation is not kept.
            changeOrg();
        }
    }

    private void changeOrg(){
        this.getModel().setValue("conttype",null);
    }
    private String getContractEntityNumber() {
        return ((ListView) this.getView().getParentView()).getEntityTypeId();
    }

    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent e) {
        AttachmentPanel attachmentPanel = (AttachmentPanel) e.getSource();
        String key = attachmentPanel.getKey();
        if ("attachmentpanelap".equals(key)) {
            // The button stays disabled until afterUpload re-enables it, so confirming during an
            // upload is blocked.
            this.getView().setEnable(Boolean.FALSE, "btnok");
        }
    }
}
