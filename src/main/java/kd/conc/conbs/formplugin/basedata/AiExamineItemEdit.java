/*
 * Edit plugin for an examine item that shows the manualselection field only while toolcall equals
 * the manual-call constant, both when data binds and when toolcall changes. After the genrule
 * operation it checks that an examine rule and a generation prompt exist. It then asks the privacy
 * service whether the user has agreed; if not, it opens the agreement dialog as a modal and
 * resumes in closedCallBack once the dialog returns "userAgree". Generation fills the prompt with
 * the item name and rule, sends it to the AI helper, and parses the JSON reply. Keywords go into
 * the keyword field, and each search rule becomes a new row of the search rule entry.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.AIServiceHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.common.consts.AiExamineItemEditConst;

public class AiExamineItemEdit extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(AiExamineItemEdit.class);

    /**
     * This action id links the dialog opened in afterDoOperation to its handling in
     * closedCallBack, so both places must use the same value.
     */
    private static final String PRIVACY_AGREEMENT_SIGN = "privacy_agreement_sign";

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Callbacks from other dialogs are ignored, and any return other than "userAgree",
        // including null, ends without generating anything.
        if (PRIVACY_AGREEMENT_SIGN.equals(actionId)) {
            String evtReturnData = (String) evt.getReturnData();
            if ("userAgree".equals(evtReturnData)) {
                generateSearchRule();
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject entity = this.getModel().getDataEntity();
        String toolcall = entity.getString("toolcall");
        // This is the same visibility rule as in propertyChanged, applied at load so the field
        // matches the stored toolcall before the form is shown.
        if (StringUtils.isNotEmpty(toolcall) && AiExamineItemEditConst.MANUAL_CALL.equals(toolcall)) {
            this.getView().setVisible(true, "manualselection");
        } else {
            this.getView().setVisible(false, "manualselection");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("genrule".equals(operateKey)) {
            String examinerule = this.getModel().getDataEntity().getLocaleString("examinerule").getLocaleValue();
            if (StringUtils.isNotEmpty(examinerule)) {
                // The prompt is checked here as well as in generateSearchRule, so a missing prompt
                // is reported before the user is asked to sign the agreement.
                Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
                String gensearchruleprompt = (String) inspectParams.get("gensearchruleprompt");
                if (StringUtils.isNotEmpty(gensearchruleprompt)) {
                    Boolean isUserAgree = (Boolean) DispatchServiceHelper.invokeBizService(
                            "ai", "gai", "GaiPrivacyService", "isUserAgree");
                    if (!isUserAgree.booleanValue()) {
                        this.getView().getPageCache().put("showAgreement", "true");
                        FormShowParameter fsp = new FormShowParameter();
                        fsp.setFormId("gai_privacy_agreement");
                        fsp.getOpenStyle().setShowType(ShowType.Modal);
                        // The callback carries PRIVACY_AGREEMENT_SIGN so that closedCallBack
                        // recognises this dialog; generation continues there, which is why this
                        // branch returns.
                        CloseCallBack closeCallBack = new CloseCallBack(this, PRIVACY_AGREEMENT_SIGN);
                        fsp.setCloseCallBack(closeCallBack);
                        fsp.setCustomParam("agreementType", "userAgreement");
                        this.getView().showForm(fsp);
                        return;
                    }

                    // This point is reached only when the privacy service reports that the user
                    // has already agreed.
                    this.generateSearchRule();
                } else {
                    this.getView().showTipNotification("请先配置“生成检索规则提示词”。");
                }
            } else {
                this.getView().showTipNotification("请先录入审查规则。");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IFormView view = this.getView();
        if ("toolcall".equals(name)) {
            DynamicObject entity = this.getModel().getDataEntity();
            String toolcall = entity.getString("toolcall");
            if (StringUtils.isNotEmpty(toolcall) && AiExamineItemEditConst.MANUAL_CALL.equals(toolcall)) {
                view.setVisible(true, "manualselection");
            } else {
                view.setVisible(false, "manualselection");
            }
            // Both controls are refreshed so the client shows the visibility change made in this
            // same event.
            view.updateView("manualselection");
            view.updateView("toolcall");
        }
    }

    private void generateSearchRule() {
        // The prompt is read again because this method is also entered from closedCallBack after
        // the dialog, where the earlier check does not run.
        Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
        String gensearchruleprompt = (String) inspectParams.get("gensearchruleprompt");
        if (StringUtils.isNotEmpty(gensearchruleprompt)) {
            Map<String, String> varParams = new HashMap<>();
            // The template variables are the item name and examine rule, each in the current
            // locale.
            varParams.put("itemname", this.getModel().getDataEntity().getLocaleString("name").getLocaleValue());
            varParams.put("examinerule", this.getModel().getDataEntity().getLocaleString("examinerule").getLocaleValue());

            Map<String, Object> gptResponse = AIServiceHelper.gpt(gensearchruleprompt, "     ", varParams);
            // A null response and a non-success status are reported differently: the second shows
            // the service's own msg text.
            if(gptResponse != null) {
                String status = (String) gptResponse.get("status");
                if ("success".equals(status)) {
                    try {
                        String llmValue = (String) gptResponse.get("llmValue");
                        // The reply must be a JSON object, e.g.
                        // {"keywords":["a","b"],"searchrules":["r1"]} sets keyword to ["a","b"]
                        // and produces one entry row whose searchrule is r1.
                        Map<String, Object> resInfo = (Map<String, Object>) SerializationUtils.fromJsonString(llmValue, Map.class);
                        List<String> keywords = (List<String>) resInfo.get("keywords");
                        // A missing or empty keyword list leaves the existing keyword value as it
                        // was.
                        if (keywords != null && keywords.size() > 0) {
                            this.getModel().setValue("keyword", SerializationUtils.toJsonString(keywords));
                        }
                        List<String> searchrules = (List<String>) resInfo.get("searchrules");
                        if (searchrules != null && searchrules.size() > 0) {
                            // Old rows are cleared only when new rules arrive, so a reply without
                            // rules keeps the current rows; new rows follow the reply's order.
                            this.getModel().deleteEntryData("searchruleentity");
                            for (String searchrule : searchrules) {
                                // createNewEntryRow returns the index of the appended row, and the
                                // rule text is written into that row.
                                int i = this.getModel().createNewEntryRow("searchruleentity");
                                this.getModel().setValue("searchrule", searchrule, i);
                            }
                        }
                    } catch (Exception e) {
                        // Any parse or cast failure ends here, after the keyword may already have
                        // been written, and the user sees a generic failure tip.
                        logger.info("生成检索规则失败", e);
                        this.getView().showTipNotification("生成检索规则失败。");
                    }
                } else {
                    String msg = (String) gptResponse.get("msg");
                    this.getView().showTipNotification(msg);
                }
            } else {
                logger.info("生成检索规则失败");
                this.getView().showTipNotification("生成检索规则失败。");
            }
        } else {
            this.getView().showTipNotification("请先配置“生成检索规则提示词”。");
        }
    }
}
