/*
 * Runs a contract review for a bill from its form and shows the findings in a custom control next
 * to an embedded online document editor, marking risky passages in the document as bookmarks. The
 * review operation is gated in beforeDoOperation by licence, saved state, a matching review
 * schema, a confirmation dialog and, for schemas with model items, a privacy agreement.
 * afterDoOperation then creates the review task either from the bill itself or from document text
 * fetched asynchronously from the editor. Two progress bars serve as pollers: one fetches review
 * results for the taskId held in the page cache and pushes new items to the custom control, the
 * other polls a template comparison task and writes modiflevel. Editor replies arrive in
 * onGetCustomParam and onGetAllBookmarks, routed by callback id. The page cache carries all state
 * between these round trips: paragraphs, pending result batches under insertBookMarks keys,
 * displayed item ids and whether the document has finished loading.
 */
package kd.conc.conbs.formplugin.tpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.util.AttachmentParamUtil;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.helper.AIServiceHelper;
import kd.conc.conbs.business.helper.InspectFormHelper;
import kd.conc.conbs.business.helper.InspectSchemaHelper;
import kd.conc.conbs.business.helper.InspectServiceHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.POIServiceHelper;
import kd.conc.conbs.business.helper.PrivacyStripHelper;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.WpsInfoParams;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.vo.Group;
import kd.conc.conbs.common.pojo.inspect.vo.InspectItemVo;
import kd.conc.conbs.common.pojo.inspect.vo.TaskResult;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

/**
 * No instance fields hold state, so anything one handler leaves for a later one, such as task ids,
 * parked results and cached paragraphs, goes through the view's page cache.
 */
public class EntityTplFormSmartPanelPlugin extends AbstractBillPlugIn implements WebOfficeDataListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(EntityTplFormSmartPanelPlugin.class);
    /**
     * Operation key of the review action, and also the confirm callback id, so confirmCallBack can
     * recognise the dialog opened for this operation.
     */
    private static final String KEY_RISK_REVIEW = "riskreview";
    /**
     * Operate option variable that marks the rerun after the user confirmed; beforeDoOperation
     * only tests whether it is present, not its value.
     */
    private static final String IGNORE_CONFIRM = "ignore_confirm";
    /**
     * Action id given to the privacy agreement modal's close callback and matched again in
     * closedCallBack.
     */
    private static final String PRIVACY_AGREEMENT_SIGN = "privacy_agreement_sign";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The editor's data listener receives the asynchronous replies to the getDocumentInfo,
        // save and getAllBookmarks requests made elsewhere in this class; they come back by
        // callback id to onGetCustomParam and onGetAllBookmarks.
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.addDataListener(this);
        // All progress bars report to the same onProgress, which tells them apart by control key;
        // starting or stopping a bar is how polling is switched on and off.
        ProgressBar embeddingProgressBar = this.getControl("embeddingprogressbar");
        embeddingProgressBar.addProgressListener(this);
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
        ProgressBar inspectprogressbarap = this.getControl("inspectprogressbarap");
        inspectprogressbarap.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The review tab stays visible only when the licence check returns status TRUE and review
        // metadata exists for the bill; in every other case tabpageap is hidden.
        Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
        if (Boolean.TRUE.equals(checkResult.get("status"))) {
            // 构建审查元数据
            TaskResult inspectMetaInfo = InspectFormHelper.getInspectMetaInfo(this.getView().getModel().getDataEntity(true));
            // Metadata is serialized to JSON and handed to the custom control as its initial data.
            if (inspectMetaInfo != null) {
                CustomControl customcontrolap = this.getControl("customcontrolap");
                String inspectMeta = SerializationUtils.toJsonString(inspectMetaInfo);
                logger.info("审查元数据：" + inspectMeta);
                customcontrolap.setData(inspectMeta);
                // Caching the metadata's task id and starting the review bar lets onProgress poll
                // that task's results as soon as the form is shown.
                this.getView().getPageCache().put("taskId", inspectMetaInfo.getTaskId());
                ProgressBar inspectprogressbarap = this.getControl("inspectprogressbarap");
                inspectprogressbarap.start();
            } else {
                this.getView().setVisible(false, new String[]{"tabpageap"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"tabpageap"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        // 智能审查
        if (KEY_RISK_REVIEW.equals(key)) {
            // Checks run in order: licence, saved state, schema, confirmation, privacy consent and
            // document save. Each failing check cancels the operation and returns, so every later
            // check can assume the earlier ones passed.
            Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
            if (!Boolean.TRUE.equals(checkResult.get("status"))) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("尚未购买该功能对应的许可，请购买后再使用。", "EntityTplFormSmartPanelPlugin_6", "conc-conbs", new Object[0]));
                return;
            }
            // 首先判断保存
            DynamicObject bill = this.getModel().getDataEntity(true);
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            Long pkValue = (Long) dataEntity.getPkValue();
            // A bill counts as saved only with a non-null, non-zero key that also exists in the
            // database; a bill that was never saved fails here. The cast requires the primary key
            // to be a Long.
            if (pkValue == null || pkValue == 0 || !QueryServiceHelper.exists(bill.getDynamicObjectType().getName(), pkValue)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "EntityTplFormSmartPanelPlugin_2", "conc-conbs", new Object[0]));
                return;
            }
            // 检查是否具有审查方案
            Object schemaId = InspectSchemaHelper.match(bill.getDataEntityType().getName(), bill.getPkValue());
            // Schema matching uses the bill's entity name and saved key; a null result means no
            // schema fits and the review cannot start.
            if (schemaId == null) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("未匹配到智能审查方案。", "EntityTplFormSmartPanelPlugin_0", "conc-conbs", new Object[0]));
                return;
            }
            // 二次确认
            RefObject<String> afterConfirm = new RefObject<>();
            // First pass: the option lacks IGNORE_CONFIRM, so the operation is cancelled and a
            // confirm dialog opens. confirmCallBack then reinvokes the operation with the variable
            // set, and that rerun reaches the else branch.
            if (!operate.getOption().tryGetVariableValue(EntityTplFormSmartPanelPlugin.IGNORE_CONFIRM, afterConfirm)) {
                args.setCancel(true);
                ConfirmCallBackListener backListener = new ConfirmCallBackListener(KEY_RISK_REVIEW, this);
                String msg = ResManager.loadKDString("智能审查包含多个审查项，耗时较长，确定开始审查？", "EntityTplFormSmartPanelPlugin_1",
                        "conc-conbs", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, backListener);
            } else {
                //检查是否选择了汇总合同信息
                String contForm = (String) this.getModel().getValue("contform");
                //选中汇总合同信息时，不需要获取当前单据的文件内容
                boolean isSumCont = "C".equalsIgnoreCase(contForm);
                // With contform "C" the privacy and document save steps are skipped and the
                // operation goes straight on to afterDoOperation.
                if (!isSumCont) {
                    //隐私声明确认
                    if (InspectSchemaHelper.hasLLMItem(schemaId)) {
                        // Consent is asked only for schemas that contain a model-based item; the
                        // answer comes from a remote business service call with no arguments.
                        Boolean isUserAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai",
                                "gai", "GaiPrivacyService", "isUserAgree", new Object[]{});
                        if (!isUserAgree) {
                            args.setCancel(true);
                            // The operation stops here. It starts again from closedCallBack once
                            // the agreement modal returns userAgree.
                            this.getView().getPageCache().put("showAgreement", "true");
                            FormShowParameter fsp = new FormShowParameter();
                            fsp.setFormId("gai_privacy_agreement");
                            fsp.getOpenStyle().setShowType(ShowType.Modal);
                            CloseCallBack closeCallBack = new CloseCallBack(this, PRIVACY_AGREEMENT_SIGN);
                            fsp.setCloseCallBack(closeCallBack);
                            fsp.setCustomParam("agreementType", "userAgreement");
                            this.getView().showForm(fsp);
                            return;
                        }
                    }
                    String upload_key = getView().getPageCache().get("upload_key");
                    if (!key.equalsIgnoreCase(upload_key)) {
                        getView().getPageCache().put("upload_key", "upload_" + key);
                        //在线编辑模式下先保存文档
                        if ("22".equals(AttachmentParamUtil.getEditType()) || "4".equals(AttachmentParamUtil.getEditType())
                                || AttachmentParamUtil.getEditType().equals("21")) {
                            // In these edit modes the operation is cancelled and the editor is
                            // asked to save, with callback id beforeUpload_ plus the operation
                            // key. In any other edit mode the operation continues without a save.
                            args.setCancel(true);
                            WebOfficeServiceFactory.getWebOfficervice().save(getControl("webofficeap"), "beforeUpload_" + key);
                        }
                    } else {
                        //清除保存标记
                        getView().getPageCache().remove("upload_key");
                    }
                }


            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        evt.getOperationResult();
        // Reached only after the review operation has passed every check in beforeDoOperation
        // without being cancelled.
        if (KEY_RISK_REVIEW.equals(operateKey)) {
            logger.info("触发审查");
            IDataModel model = this.getModel();
            String contForm = (String) model.getValue("contform");
            // 选中汇总合同信息时 不需要 获取页面文本
            boolean isSumCont = "C".equalsIgnoreCase(contForm);
            if (isSumCont) {
                //1.获取汇总合同的文本
                DynamicObject bill = this.getModel().getDataEntity(true);
                // The task is built from the bill's entity name and key alone; no document text is
                // sent for this kind of review.
                Result inspectTask = InspectServiceHelper.createInspectTask(bill.getDataEntityType().getName(), bill.getPkValue());
                String status = inspectTask.getStatus();
                if ("success".equals(status)) {
                    // Showing tabpageap matters because afterBindData hides it for bills that had
                    // no review metadata when the form opened.
                    startInspect((String) inspectTask.get("taskId"));
                    this.getView().setVisible(true, new String[]{"tabpageap"});
                } else {
                    String msg = inspectTask.getMsg();
                    // On failure the task message is shown and no polling starts.
                    this.getView().showTipNotification(msg);
                }
            } else {
                //获取页面的文本
                WpsInfoParams wpsInfoParams = new WpsInfoParams();
                // Range and content ask for paragraph positions and the full text. The reply
                // arrives in onGetCustomParam with callback id getParagraphs, which caches the
                // paragraphs and creates the task there.
                wpsInfoParams.setRange(true);
                wpsInfoParams.setContent(true);
                WebOfficeServiceFactory.getWebOfficervice().getDocumentInfo(getControl("webofficeap"), wpsInfoParams, "getParagraphs");
            }
        }
        if ("refresh".equals(operateKey)) {
            // refresh reloads the review metadata and restarts the result poll for the task the
            // metadata names.
            TaskResult inspectMetaInfo = InspectFormHelper.getInspectMetaInfo(this.getModel().getDataEntity(true));
            if (inspectMetaInfo != null) {
                // Clearing displayItems and inspectResult makes the next poll treat every finished
                // item as new and send it again to the panel, which was just reset with fresh
                // metadata.
                this.getView().getPageCache().remove("displayItems");
                this.getView().getPageCache().remove("inspectResult");
                CustomControl customcontrolap = this.getControl("customcontrolap");
                String inspectMeta = SerializationUtils.toJsonString(inspectMetaInfo);
                logger.info("审查元数据：" + inspectMeta);
                customcontrolap.setData(inspectMeta);
                this.getView().getPageCache().put("taskId", inspectMetaInfo.getTaskId());
                ProgressBar inspectprogressbarap = this.getControl("inspectprogressbarap");
                inspectprogressbarap.start();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Only the review dialog is handled; any other callback id falls through to the default
        // branch and does nothing.
        switch (callBackId) {
            case EntityTplFormSmartPanelPlugin.KEY_RISK_REVIEW:
                // Cancel leaves the operation cancelled. Yes reruns it with IGNORE_CONFIRM set, so
                // beforeDoOperation skips the dialog and moves on to the privacy and save steps.
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(IGNORE_CONFIRM, "true");
                    this.getView().invokeOperation(KEY_RISK_REVIEW, operateOption);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the return value userAgree continues; closing the modal any other way leaves the
        // review not started.
        if (PRIVACY_AGREEMENT_SIGN.equals(actionId)) {
            String evtReturnData = (String) evt.getReturnData();
            if ("userAgree".equals(evtReturnData)) {
                // The rerun carries no IGNORE_CONFIRM option, so beforeDoOperation shows the
                // confirmation dialog again before it reaches the privacy step.
                this.getView().invokeOperation(KEY_RISK_REVIEW);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles events raised by a custom control on the form. Arguments are JSON text, and
        // empty or malformed pieces simply end the branch without a message.
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        logger.info("自定义事件：" + event + "\n,参数:" + eventArgs);
        WebOffice weboffice = this.getControl("webofficeap");
        switch (event) {
            // locate expects an object with position.id and asks the editor to jump to the
            // location named by that id.
            case "locate": {
                if (StringUtils.isNotEmpty(eventArgs)) {
                    Map<String, Object> eventParams = (Map<String, Object>) SerializationUtils.fromJsonString(eventArgs,
                            Map.class);
                    // 跳转定位
                    if (eventParams != null) {
                        Map<String, Object> positionInfo = (Map<String, Object>) eventParams.get("position");
                        logger.info("customEvent_locate：" + eventArgs);
                        if (positionInfo != null) {
                            String id = (String) positionInfo.get("id");
                            if (StringUtils.isNotEmpty(id)) {
                                WebOfficeServiceFactory.getWebOfficervice().locate(weboffice, id);
                            }
                        }
                    }
                }
                break;
            }
            // partLink expects an object with linkData.name. The name is matched exactly against
            // suppliername in pbd_business_info, and the matching record opens read-only in a
            // modal; no match opens nothing.
            case "partLink": {
                if (StringUtils.isNotEmpty(eventArgs)) {
                    Map<String, Object> eventParams = (Map<String, Object>) SerializationUtils.fromJsonString(eventArgs,
                            Map.class);
                    if (eventParams != null) {
                        Map<String, Object> linkData = (Map<String, Object>) eventParams.get("linkData");
                        if (linkData != null) {
                            String companyName = (String) linkData.get("name");
                            if (StringUtils.isNotEmpty(companyName)) {
                                DynamicObject company = BusinessDataServiceHelper.loadSingle("pbd_business_info",
                                        new QFilter[]{new QFilter("suppliername", "=", companyName)});
                                if (company != null) {
                                    BillShowParameter showParameter = new BillShowParameter();
                                    showParameter.setFormId("pbd_business_info");
                                    showParameter.setPkId(company.getPkValue());
                                    showParameter.setStatus(OperationStatus.VIEW);
                                    OpenStyle openStyle = new OpenStyle();
                                    openStyle.setShowType(ShowType.Modal);
                                    showParameter.setOpenStyle(openStyle);
                                    this.getView().showForm(showParameter);
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Places marks for one cached review result. The result and its item come from JSON parsed out
     * of the page cache, so the item is read as a map. Results with status error or no item are
     * skipped. llm items use fuzzy text matching, sensitive items use exact matching, and any
     * other tool places no mark.
     */
    private void insertBookMarks(Map<String, Object> result, List<String> bookmarks) {
        if (result != null) {
            Map<String, Object> item = (Map) result.get("item");
            String status = (String) result.get("status");
            if (item != null && !"error".equals(status)) {
                String inspectTool = (String) item.get("inspectTool");
                if ("llm".equalsIgnoreCase(inspectTool)) {
                    Map<String, Object> data = (Map<String, Object>) result.get("data");
                    if (data != null) {
                        // bookmarks is the editor's current bookmark list; it is passed on so a
                        // position whose id is already a bookmark is not marked twice.
                        fuzzyMarkRiskPosition((List<Map<String, Object>>) data.get("positions"), bookmarks);
                    }
                }
                if ("sensitive".equalsIgnoreCase(inspectTool)) {
                    Map<String, Object> data = (Map<String, Object>) result.get("data");
                    if (data != null) {
                        accurateMarkRiskPosition((List<Map<String, Object>>) data.get("positions"), bookmarks);
                    }
                }
            }
        }
    }

    /**
     * Points the panel at a newly created task, clears earlier risk marks, restarts polling, then
     * works out modiflevel. If no metadata is found, only the tab switch happens.
     */
    private void startInspect(String inspectTaskId) {
        IDataModel model = this.getModel();
        Tab tabap = this.getControl("tabap");
        // Switching to tabpageap happens before the metadata lookup, so the tab is shown even when
        // the lookup returns null.
        tabap.activeTab("tabpageap");
        TaskResult inspectMetaInfo = InspectFormHelper.getInspectMetaInfo(model.getDataEntity(true));
        if (inspectMetaInfo != null) {
            CustomControl customcontrolap = this.getControl("customcontrolap");
            String inspectMeta = SerializationUtils.toJsonString(inspectMetaInfo);
            logger.info("审查元数据：" + inspectMeta);
            customcontrolap.setData(inspectMeta);
            // The task id passed in is cached, not the one from the metadata, so polling follows
            // the task just created. inspectResult is cleared so parked results of an earlier task
            // are not marked again.
            this.getView().getPageCache().put("taskId", inspectTaskId);
            this.getView().getPageCache().remove("inspectResult");
            ProgressBar inspectprogressbarap = this.getControl("inspectprogressbarap");
            inspectprogressbarap.start();
            WebOffice weboffice = this.getControl("webofficeap");
            // The reply comes to onGetAllBookmarks with id clearRiskPositions, which removes the
            // marks left by earlier reviews.
            weboffice.getAllBookmarks("clearRiskPositions");
            //异步判断是否修改合同范本和使用通用版模板创建
            model.setValue("modiflevel", null);
            // modiflevel has just been reset to null, so when a check below fails and returns
            // early the field stays null rather than keeping an old value.
            DynamicObject modelContract = (DynamicObject) model.getValue("modelcontract");
            if (modelContract != null) {
                //判断是否修改合同范本
                Map<String, Object> redTermModifyCheck = AIServiceHelper.clauseModifyCheck(model.getDataEntity(true));
                // A status other than success shows the returned msg and stops; modiflevel is then
                // left null.
                String redTermModifyCheckStatus = (String) redTermModifyCheck.get("status");
                if (!"success".equalsIgnoreCase(redTermModifyCheckStatus)) {
                    String msg = (String) redTermModifyCheck.get("msg");
                    this.getView().showTipNotification(msg);
                    return;
                }
                // Outcomes: "4" when the clause check reports a change, "2" when the comparison
                // returns task id 0, "1" when no modelcontract is set, and otherwise a value
                // written later by the progressbarap poll. isModify is unboxed, so the check must
                // return a Boolean under that key.
                Boolean isModify = (Boolean) redTermModifyCheck.get("isModify");
                if (isModify) {
                    model.setValue("modiflevel", "4");
                } else {
                    Map<String, Object> templateComparison = AIServiceHelper.createModelContractComparison(model.getDataEntity(true));
                    String comparisonStatus = (String) templateComparison.get("status");
                    if (!"success".equalsIgnoreCase(comparisonStatus)) {
                        String msg = (String) templateComparison.get("msg");
                        this.getView().showTipNotification(msg);
                        return;
                    }
                    Long taskId = (Long) templateComparison.get("taskId");
                    // A zero task id sets the level at once. Any other id is cached as
                    // templateComparisonTaskId and polled by progressbarap until the comparison
                    // finishes.
                    if (taskId == 0) {
                        model.setValue("modiflevel", "2");
                    } else {
                        // 进入轮询检查
                        this.getView().getPageCache().put("templateComparisonTaskId", String.valueOf(taskId));
                        ProgressBar progress = this.getControl("progressbarap");
                        progress.start();
                    }
                }
            } else {
                model.setValue("modiflevel", "1");
            }
        }
    }

    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {

    }

    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {

    }

    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent) {

    }

    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {

    }


    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {

    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {

    }

    @Override
    public void onGetCustomParam(WebOfficeCustomEvent event) {
        // Single entry point for editor replies. callBackId picks the branch, and the three
        // branches are separate ifs, so each checks its own id.
        Map<String, Object> returnData = event.getData();
        String callBackId = (String) returnData.get("id");
        // The bill key becomes part of the app-level word count cache key below.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        /**
         * 获取页面文本返回事件
         */
        if ("getParagraphs".equals(callBackId)) {
            this.getView().getPageCache().put("inspectTaskType", callBackId);
            DynamicObject bill = this.getModel().getDataEntity(true);
            if (bill != null) {
                // data is JSON text carrying status, msg and data. On success, data holds
                // paragraphs, bookmarks and content.
                String dataJson = (String) returnData.get("data");
                Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(dataJson, Map.class);
                if (response != null) {
                    String resStatus = (String) response.get("status");
                    if ("success".equalsIgnoreCase(resStatus)) {
                        Map<String, Object> document = (Map<String, Object>) response.get("data");
                        List<Map<String, Object>> paragraphs = (List<Map<String, Object>>) document.get("paragraphs");
                        List<Map<String, String>> bookmarks = (List<Map<String, String>>) document.get("bookmarks");
                        // When the editor reports no bookmarks, they are read from the main
                        // attachment file instead, so the privacy info below is built with the
                        // bookmarks from the file.
                        if (bookmarks == null || bookmarks.size() == 0) {
                            bookmarks = this.getBookMarks();
                        }
                        // The cached paragraphs are what fuzzyMarkRiskPosition and
                        // accurateMarkRiskPosition search later; onProgress also places marks
                        // immediately only when this entry exists.
                        this.getView().getPageCache().put("paragraphs", SerializationUtils.toJsonString(paragraphs));
                        logger.info("getParagraphs_paragraphs：" + SerializationUtils.toJsonString(paragraphs));
                        this.getView().getPageCache().put("bookmarks", SerializationUtils.toJsonString(bookmarks));
                        // 获取合同总字数
                        String content = (String) document.get("content");
                        // The word count of the content is stored in an app-level cache under
                        // contractWordCounts_ plus the bill key, not in the page cache.
                        int allWordCounts = POIServiceHelper.countText(content);
                        MsconAppCacheHelper.put("contractWordCounts_" + pkValue, allWordCounts);
                        this.getView().getPageCache().put("content", content);
                        logger.info("dataJson:" + dataJson);
                        // The task receives the full text, the bill's entity name and key, and
                        // privacy info derived from the bill and its bookmarks.
                        Result inspectTask = InspectServiceHelper.createInspectTask(content, bill
                                        .getDataEntityType().getName(),
                                bill.getPkValue(), PrivacyStripHelper.getPrivacyInfo(bill, bookmarks));
                        String status = inspectTask.getStatus();
                        if ("error".equals(status)) {
                            String msg = inspectTask.getMsg();
                            this.getView().showTipNotification(msg);
                        } else if ("getParagraphs".equals(callBackId)) {
                            startInspect((String) inspectTask.get("taskId"));
                            this.getView().setVisible(true, new String[]{"tabpageap"});
                        }
                    } else {
                        String msg = (String) response.get("msg");
                        this.getView().showTipNotification(msg);
                    }
                }
            } else {
                logger.info("审查启动失败，单据不存在。");
            }
        }

        /**
         * 插入批注事件
         */
        if (StringUtils.isNotEmpty(callBackId) && callBackId.startsWith("insertBookMarks")) {
            // Reply to a getDocumentInfo request made with an insertBookMarks id. The fresh
            // paragraph ranges replace the cached ones, then all bookmarks are requested under the
            // same id so onGetAllBookmarks can find the batch cached under it.
            String dataJson = (String) returnData.get("data");
            Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(dataJson, Map.class);
            if (response != null) {
                String resStatus = (String) response.get("status");
                // On a status other than success, the batch stays in the page cache under its id
                // and no marks are placed.
                Map<String, Object> data = (Map<String, Object>) response.get("data");
                if ("success".equalsIgnoreCase(resStatus)) {
                    List<Map<String, Object>> paragraphs = (List<Map<String, Object>>) data.get("paragraphs");
                    this.getView().getPageCache().put("paragraphs", SerializationUtils.toJsonString(paragraphs));
                    logger.info("insertBookMarks_paragraphs1：" + SerializationUtils.toJsonString(paragraphs));
                    WebOffice weboffice = this.getControl("webofficeap");
                    // 获取所以书签
                    weboffice.getAllBookmarks(callBackId);
                }
            }
        }

        /**
         * 文档初始化完成
         */
        if ("initFinished".equalsIgnoreCase(callBackId)) {
            // Sent when the editor has finished loading the document. Results that arrived before
            // that were parked in inspectResult and are flushed now.
            String inspectResultCacheValue = this.getView().getPageCache().get("inspectResult");
            // The flag lets onProgress flush parked results straight away on later ticks instead
            // of waiting for this event.
            this.getView().getPageCache().put("documentInitFinished", "true");
            if (StringUtils.isNotEmpty(inspectResultCacheValue)) {
                // Each flush uses a fresh random key, so several pending batches can sit in the
                // page cache at once without overwriting each other.
                String cacheID = "insertBookMarks" + UUID.randomUUID().toString();
                this.getView().getPageCache().put(cacheID, inspectResultCacheValue);
                String documentInitFinished = this.getView().getPageCache().get("documentInitFinished");
                if ("true".equalsIgnoreCase(documentInitFinished)) {
                    // Removing inspectResult before the request keeps the same batch from being
                    // flushed a second time by onProgress.
                    this.getView().getPageCache().remove("inspectResult");
                    WpsInfoParams wpsInfoParams = new WpsInfoParams();
                    wpsInfoParams.setRange(true);
                    WebOfficeServiceFactory.getWebOfficervice().getDocumentInfo(getControl("webofficeap"), wpsInfoParams, cacheID);
                }
            }
        }
    }

    /**
     * 获取附件中的书签
     */
    private List<Map<String, String>> getBookMarks() {
        // Collects bookmarks from the attachment rows flagged ismain by reading the stored file
        // with the POI helper. Read errors are logged and give an empty or partial list, never an
        // exception.
        List<Map<String, String>> bookMarks = new ArrayList<>();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection attentry = dataEntity.getDynamicObjectCollection("attentry");
        for (DynamicObject entry : attentry) {
            boolean ismain = entry.getBoolean("ismain");
            if (ismain) {
                DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
                if (attachmentList != null) {
                    for (DynamicObject attach : attachmentList) {
                        DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                        if (fbasedataid != null) {
                            try {
                                String url = fbasedataid.getString("url");
                                FileService fileService = FileServiceFactory.getAttachmentFileService();
                                // Only an existing file is read. After one file is read, or fails
                                // with IOException, the inner loop breaks, so at most one file per
                                // main row adds bookmarks.
                                if (fileService.exists(url)) {
                                    try (InputStream inputStream = fileService.getInputStream(url);) {
                                        List<Map<String, String>> marks = POIServiceHelper.getBookMarks(inputStream);
                                        if (marks != null) {
                                            bookMarks.addAll(marks);
                                        }
                                        break;
                                    } catch (IOException iOException) {
                                        logger.info("获取书签异常", iOException);
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                // Any other failure is logged, and the next attachment of the same
                                // row is tried.
                                logger.info("获取附件中的书签异常", ex);
                            }
                        }
                    }
                }
            }
        }
        return bookMarks;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Each tick is told apart by the source bar's key: inspectprogressbarap polls review
        // results, progressbarap polls the template comparison.
        ProgressBar source = (ProgressBar) progressEvent.getSource();
        String key = source.getKey();
        //审查事件
        if ("inspectprogressbarap".equals(key)) {
            // Each tick asks for the current result of the cached task; without a taskId the tick
            // does nothing.
            String taskId = this.getView().getPageCache().get("taskId");
            if (StringUtils.isNotEmpty(taskId)) {
                Map<String, Object> inspectResult = InspectFormHelper.queryInspectResult(taskId);
                logger.info("查询审查结果：" + inspectResult.get("status"));
                String status = (String) inspectResult.get("status");
                // success, running and terminal deliver data; error stops polling. Any other
                // status does nothing, and the next tick asks again.
                if (!"success".equals(status) && !"running".equals(status) && !"terminal".equals(status)) {
                    if ("error".equals(status)) {
                        ProgressBar progress = this.getControl("inspectprogressbarap");
                        progress.stop();
                        // Before giving up, results already parked in inspectResult are still
                        // marked when the document has finished loading.
                        String inspectResultCacheValue = this.getView().getPageCache().get("inspectResult");
                        if (StringUtils.isNotEmpty(inspectResultCacheValue)) {
                            String cacheID = "insertBookMarks" + UUID.randomUUID().toString();
                            this.getView().getPageCache().put(cacheID, inspectResultCacheValue);
                            String documentInitFinished = this.getView().getPageCache().get("documentInitFinished");
                            if ("true".equalsIgnoreCase(documentInitFinished)) {
                                this.getView().getPageCache().remove("inspectResult");
                                WpsInfoParams wpsInfoParams = new WpsInfoParams();
                                wpsInfoParams.setRange(true);
                                WebOfficeServiceFactory.getWebOfficervice().getDocumentInfo(getControl("webofficeap"), wpsInfoParams, cacheID);
                            }
                        }
                        // Clearing taskId and displayItems makes further ticks do nothing, and a
                        // new task starts with an empty set of displayed items.
                        this.getView().getPageCache().remove("taskId");
                        this.getView().getPageCache().remove("displayItems");
                        this.getView().showErrorNotification(ResManager.loadKDString("审查执行失败。", "EntityTplFormSmartPanelPlugin_3",
                                "conc-conbs", new Object[0]));
                    }
                } else {
                    // data maps each item id to its result. Items can finish over several ticks,
                    // so displayItems in the page cache remembers which ids were already sent to
                    // the panel.
                    Map<String, Object> data = (Map<String, Object>) inspectResult.get("data");
                    String inspectResultJson = this.getView().getPageCache().get("inspectResult");
                    // The parked batch from earlier ticks; new results are appended to it when the
                    // document text is not yet cached.
                    List<Map<String, Object>> inspectResultCache = null;
                    if (StringUtils.isEmpty(inspectResultJson)) {
                        inspectResultCache = new ArrayList<>();
                    } else {
                        inspectResultCache = (List<Map<String, Object>>) SerializationUtils.fromJsonString(inspectResultJson, List.class);
                    }
                    logger.info("inspectResult:" + inspectResultJson);
                    if (data != null) {
                        List<String> displayItemIds = null;
                        String displayItemIdsCache = this.getView().getPageCache().get("displayItems");
                        if (StringUtils.isNotEmpty(displayItemIdsCache)) {
                            displayItemIds = (List<String>) SerializationUtils.fromJsonString(displayItemIdsCache, List.class);
                        } else {
                            displayItemIds = new ArrayList<>();
                        }
                        logger.info("displayItemIdsCache:" + displayItemIdsCache);
                        Map<String, Group> groupMap = new HashMap<>();
                        List<Map<String, Object>> curInspectResultCache = new ArrayList<>();
                        for (Map.Entry<String, Object> entry : data.entrySet()) {
                            String itemId = entry.getKey();
                            // Example: tick one returns items a and b, and displayItems becomes
                            // [a, b]; tick two returns a, b and c, and only c is grouped and sent.
                            if (!displayItemIds.contains(itemId)) {
                                Map<String, Object> itemResult = (Map<String, Object>) entry.getValue();
                                if (itemResult != null) {
                                    List<InspectItemVo> itemResults = (List<InspectItemVo>) itemResult.get("result");
                                    // An item whose result list is null is skipped without being
                                    // recorded, so a later tick can still pick it up.
                                    if (itemResults != null) {
                                        displayItemIds.add(itemId);
                                        String groupId = (String) itemResult.get("groupId");
                                        // Items are grouped by groupId, so the panel receives one
                                        // Group per group holding all items newly finished in this
                                        // tick.
                                        Group group = groupMap.computeIfAbsent(groupId, groupKey -> new Group());
                                        group.setId(groupId);
                                        group.addItems(itemResults);
                                        // 缓存没刷新的结果
                                        String result_json = (String) itemResult.get("result_json");
                                        // result_json holds the raw result, including positions.
                                        // It is parsed and paired with the item so insertBookMarks
                                        // can choose the marking method by inspectTool.
                                        if (StringUtils.isNotEmpty(result_json)) {
                                            InspectItem item = (InspectItem) itemResult.get("item");
                                            Map<String, Object> resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(result_json, Map.class);
                                            resultMap.put("item", item);
                                            curInspectResultCache.add(resultMap);
                                        }
                                    }
                                }
                            }
                        }
                        // The updated id list is written back on every tick that returns data,
                        // even when nothing new was found.
                        this.getView().getPageCache().put("displayItems", SerializationUtils.toJsonString(displayItemIds));
                        if (!groupMap.isEmpty()) {
                            TaskResult taskResult = new TaskResult();
                            taskResult.setTaskId(taskId);
                            // Only the newly finished groups are sent, tagged with method update.
                            taskResult.setMethod("update");
                            List<Group> groups = new ArrayList<>(groupMap.values());
                            taskResult.setData(groups);
                            logger.info("setData:" + SerializationUtils.toJsonString(taskResult));
                            CustomControl customcontrolap = this.getControl("customcontrolap");
                            customcontrolap.setData(SerializationUtils.toJsonString(taskResult));
                        }
                        // Marks are handled only when this tick produced at least one result
                        // carrying result_json.
                        if (curInspectResultCache.size() > 0) {
                            // With contform "C" no marks are placed, because that task was created
                            // from the bill and not from the document text.
                            String contForm = (String) this.getModel().getValue("contform");
                            boolean isSumCont = "C".equalsIgnoreCase(contForm);
                            // 针对 非档案汇总合同信息 的审查，需等文档初始化后才进行 标记
                            if (!isSumCont) {
                                // With paragraphs cached the document text is known, so the batch
                                // is stored under a new key and marked at once through a bookmark
                                // request. Without them the batch joins inspectResult until
                                // initFinished or the final tick flushes it.
                                String paragraphs = this.getView().getPageCache().get("paragraphs");
                                if (StringUtils.isNotEmpty(paragraphs)) {
                                    String cacheID = "insertBookMarks" + UUID.randomUUID().toString();
                                    this.getView().getPageCache().put(cacheID, SerializationUtils.toJsonString(curInspectResultCache));
                                    WebOffice weboffice = this.getControl("webofficeap");
                                    // 获取所以书签
                                    weboffice.getAllBookmarks(cacheID);
                                } else {
                                    inspectResultCache.addAll(curInspectResultCache);
                                    this.getView().getPageCache().put("inspectResult", SerializationUtils.toJsonString(inspectResultCache));
                                }
                            }
                        }
                    }
                    // Final tick: polling stops, any parked batch is flushed if the document has
                    // finished loading, and the task state is dropped.
                    if ("success".equals(status) || "terminal".equals(status)) {
                        ProgressBar progress = this.getControl("inspectprogressbarap");
                        progress.stop();
                        String inspectResultCacheValue = this.getView().getPageCache().get("inspectResult");
                        if (StringUtils.isNotEmpty(inspectResultCacheValue)) {
                            String cacheID = "insertBookMarks" + UUID.randomUUID().toString();
                            this.getView().getPageCache().put(cacheID, inspectResultCacheValue);
                            String documentInitFinished = this.getView().getPageCache().get("documentInitFinished");
                            if ("true".equalsIgnoreCase(documentInitFinished)) {
                                this.getView().getPageCache().remove("inspectResult");
                                WpsInfoParams wpsInfoParams = new WpsInfoParams();
                                wpsInfoParams.setRange(true);
                                WebOfficeServiceFactory.getWebOfficervice().getDocumentInfo(getControl("webofficeap"), wpsInfoParams, cacheID);
                            }
                        }
                        this.getView().getPageCache().remove("taskId");
                        this.getView().getPageCache().remove("displayItems");
                    }
                }
            }
        }


        // 范本比对事件
        if ("progressbarap".equals(key)) {
            // Polls the template comparison task that startInspect cached.
            IPageCache pageCache = this.getView().getPageCache();
            String templateComparisonTaskId = pageCache.get("templateComparisonTaskId");
            if (kd.bos.util.StringUtils.isNotEmpty(templateComparisonTaskId)) {
                Map<String, Object> templateComparison = AIServiceHelper.queryModelContractComparison(templateComparisonTaskId);
                String templateComparisonStatus = (String) templateComparison.get("status");
                // Any status other than running stops the bar. A status that is neither success
                // nor error stops it but leaves the task id cached.
                if (!"running".equals(templateComparisonStatus)) {
                    if ("success".equalsIgnoreCase(templateComparisonStatus)) {
                        String modifyFlag = (String) templateComparison.get("modifyFlag");
                        // modifyFlag from the comparison becomes modiflevel, and the bill is saved
                        // through saveop so the value is stored.
                        this.getModel().setValue("modiflevel", modifyFlag);
                        this.getView().invokeOperation("saveop");
                        pageCache.remove("templateComparisonTaskId");
                        this.getView().showSuccessNotification(ResManager.loadKDString("“范本是否修改”检查已完成。",
                                "EntityTplFormSmartPanelPlugin_4",
                                "conc-conbs", new Object[0]));
                    } else if ("error".equalsIgnoreCase(templateComparisonStatus)) {
                        this.getView().showTipNotification((String) templateComparison.get("msg"));
                        pageCache.remove("templateComparisonTaskId");
                    }
                    ProgressBar progress = this.getControl("progressbarap");
                    progress.stop();
                }
            }
        }

    }

    /**
     * Marks model-based findings by searching each position's source text approximately in the
     * cached paragraphs. Nothing happens when positions or cached paragraphs are missing.
     */
    private void fuzzyMarkRiskPosition(List<Map<String, Object>> positions, List<String> bookmarks) {
        String paragraphsJson = this.getView().getPageCache().get("paragraphs");
        if (positions != null) {
            if (StringUtils.isNotEmpty(paragraphsJson)) {
                List<Map<String, Object>> paragraphs = (List<Map<String, Object>>) SerializationUtils
                        .fromJsonString(paragraphsJson, List.class);
                WebOffice weboffice = this.getControl("webofficeap");
                for (Map<String, Object> position : positions) {
                    // A null bookmark list skips every position, and an id that is already a
                    // bookmark is not marked again.
                    String key = (String) position.get("id");
                    // 跳过已经插入书签的条目
                    if (bookmarks == null || bookmarks.contains(key)) {
                        continue;
                    }
                    String source = (String) position.get("source");
                    // index picks which match to use, counted from 1. Example: three matches and
                    // index 2 give locateIndex 1; index 5 with three matches falls back to the
                    // first match.
                    Integer index = (Integer) position.get("index");
                    List<Map<String, Object>> locations =
                            InspectFormHelper.fuzzyLocate(source, paragraphs);
                    if (locations != null && locations.size() > 0) {
                        int locateIndex = 0;
                        if (index != null && locations.size() >= index) {
                            locateIndex = index - 1;
                        }
                        Map<String, Object> positionInfo = locations.get(locateIndex);
                        Integer start = (Integer) positionInfo.get("start");
                        Integer end = (Integer) positionInfo.get("end");
                        // A mark needs a non-empty id and a range with end above start. The id
                        // becomes the bookmark name, which is what the skip check above compares
                        // against.
                        if (StringUtils.isNotEmpty(key) && end != null && end > start) {
                            WebOfficeServiceFactory.getWebOfficervice().addMarkInRange(weboffice, new MarkBook(key, start, end));
                        }
                    }
                }
            }
        }
    }

    /**
     * 精确匹配并标记风险位置
     *
     * @param positions
     * @param bookmarks
     */
    private void accurateMarkRiskPosition(List<Map<String, Object>> positions, List<String> bookmarks) {
        // Exact-match counterpart used for sensitive items. It first rewrites overlapping sources
        // and numbers repeats so identical texts map to successive occurrences.
        String paragraphsJson = this.getView().getPageCache().get("paragraphs");
        if (positions != null) {
            if (StringUtils.isNotEmpty(paragraphsJson)) {
                List<Map<String, Object>> paragraphs = (List<Map<String, Object>>) SerializationUtils.fromJsonString(paragraphsJson, List.class);
                WebOffice weboffice = this.getControl("webofficeap");
                // 先寻找 存在包含 或被包含关系的条目，保持更加颗粒度的
                for (int i = 0; i < positions.size(); i++) {
                    // Pairwise pass: when one source contains another, the longer one is replaced
                    // by the shorter. Example: sources "pay within 30 days" and "30 days" both
                    // become "30 days". The maps are changed in place, so later pairs compare the
                    // shortened sources.
                    Map<String, Object> positionI = positions.get(i);
                    String sourceI = (String) positionI.get("source");
                    for (int j = i + 1; j < positions.size(); j++) {
                        Map<String, Object> positionJ = positions.get(j);
                        String sourceJ = (String) positionJ.get("source");
                        if (sourceI.contains(sourceJ)) {
                            positionI.put("source", sourceJ);
                        } else if (sourceJ.contains(sourceI)) {
                            positionJ.put("source", sourceI);
                        }
                    }
                }
                // 标记重复项
                Map<String, Integer> indexInfo = new HashMap<>(positions.size());
                // Each position gets the running count of its source. Example: sources x, y, x get
                // index 1, 1, 2, so the second x is marked at the second exact occurrence.
                for (int i = 0; i < positions.size(); i++) {
                    Map<String, Object> position = positions.get(i);
                    String source = (String) position.get("source");
                    Integer index = indexInfo.get(source);
                    if (index == null) {
                        index = 0;
                    }
                    index = index + 1;
                    indexInfo.put(source, index);
                    position.put("index", index);
                }
                // 逐条处理
                for (Map<String, Object> position : positions) {
                    String key = (String) position.get("id");
                    // 跳过已经插入书签的条目
                    if (bookmarks == null || bookmarks.contains(key)) {
                        continue;
                    }
                    String source = (String) position.get("source");
                    Integer index = (Integer) position.get("index");
                    // accurateLocate returns the exact occurrences, and the index chooses among
                    // them with the same fallback to the first match as in fuzzyMarkRiskPosition.
                    List<Map<String, Object>> locations = InspectFormHelper.accurateLocate(source, paragraphs);
                    if (locations != null && locations.size() > 0) {
                        int locateIndex = 0;
                        if (index != null && locations.size() >= index) {
                            locateIndex = index - 1;
                        }
                        Map<String, Object> positionInfo = locations.get(locateIndex);
                        Integer start = (Integer) positionInfo.get("start");
                        Integer end = (Integer) positionInfo.get("end");
                        if (StringUtils.isNotEmpty(key) && end != null && end > start) {
                            WebOfficeServiceFactory.getWebOfficervice().addMarkInRange(weboffice, new MarkBook(key, start, end));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {
        // The event id is the id that was passed to getAllBookmarks, so it tells which request
        // this bookmark list answers.
        String id = webOfficeBookmarkEvent.getId();
        List<String> bookmarks = webOfficeBookmarkEvent.getBookmarks();
        /**
         * 清空风险点
         */
        if ("clearRiskPositions".equals(id) && bookmarks != null) {
            // Only bookmarks whose names start with risk_point_ or random_ are removed; all other
            // bookmarks in the document are kept.
            WebOffice weboffice = this.getControl("webofficeap");
            List<String> riskPoints = new ArrayList<>();
            for (String bookmark : bookmarks) {
                if (StringUtils.isNotEmpty(bookmark) && (bookmark.startsWith("risk_point_") ||
                        bookmark.startsWith("random_"))) {
                    riskPoints.add(bookmark);
                }
            }
            WebOfficeServiceFactory.getWebOfficervice().clearBookMark(weboffice, riskPoints);
        }
        /**
         * 标记风险点
         */
        if (StringUtils.isNotEmpty(id) && id.startsWith("insertBookMarks")) {
            // The id names the page cache entry holding a JSON list of results. Each result is
            // marked against the current bookmark list, and the entry is removed afterwards even
            // when it was empty.
            String reMarkArgs = this.getView().getPageCache().get(id);
            if (StringUtils.isNotEmpty(reMarkArgs)) {
                List<Map<String, Object>> params = (List<Map<String, Object>>) SerializationUtils.fromJsonString(reMarkArgs, List.class);
                for (Map<String, Object> param : params) {
                    insertBookMarks(param, bookmarks);
                }
            }
            this.getView().getPageCache().remove(id);
        }
    }

}
