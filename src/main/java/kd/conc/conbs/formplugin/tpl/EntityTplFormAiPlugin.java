/*
 * Keeps a contract bill and its embedded WebOffice document in step: var_text_ bookmarks are
 * filled from bound bill fields and var_table_ bookmarks are rebuilt as tables from entry rows.
 * Each request to the control carries an id, and onGetAllBookmarks dispatches on it, lifting
 * document protection before writing and restoring it through a delayed client callback. Smart
 * extraction runs as a chain: beforeDoOperation gates it with license, agreement and confirm
 * steps, afterDoOperation requests the document content, onGetCustomParam starts a task, and
 * onProgress polls that task into the bill. The page cache carries state across these round trips,
 * including llmTaskId and per-request lists of tables already written.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.util.AttachmentParamUtil;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.BookMarkReplaceHelper;
import kd.conc.conbs.business.helper.ContractCreateInfoHelper;
import kd.conc.conbs.business.helper.ExtractServiceHelper;
import kd.conc.conbs.business.helper.FormValueSetHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.POIServiceHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.helper.TextValueHelper;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;
import kd.conc.conbs.common.enums.CreateTypeEnum;
import kd.conc.conbs.common.pojo.ContractCreateData;
import kd.conc.conbs.common.pojo.WpsInfoParams;
import kd.conc.conbs.common.pojo.extract.ExtractResult;
import kd.conc.conbs.common.pojo.extract.ExtractSchema;

/**
 * Acts as bill plugin, WebOffice data listener and progress listener at once; registerListener
 * wires the control and the bar to this same instance, so every callback below shares this view's
 * page cache and the lazily built itemClassPropTypeFields.
 */
public class EntityTplFormAiPlugin extends AbstractBillPlugIn implements UploadListener, WebOfficeDataListener,
        ProgresssListener  {
    /** 智能提取标识定义 */
    private static final String KEY_EXTRACT = "extract";
    // WebOffice控件主键
    private static String WEBOFFICEAP = "webofficeap";
    /** 提取时，可能会弹出确认框，该标识定义确认框忽略 */
    private static final String IGNORE_CONFIRM = "ignore_confirm";
    /** 隐私协议-标识 */
    private static final String PRIVACY_AGREEMENT_SIGN = "privacy_agreement_sign";
    /** 客户端回调标识：恢复文档保护 */
    private static final String SET_VAR_TEXT_CONTENT_CONTROL_READ = "SET_VAR_TEXT_CONTENT_CONTROL_READ";
    /** 写入文档后延迟恢复保护的时间（毫秒） */
    private static final Integer DEFAULT_TIME_LOCK_DOCUMENT = 500;
    /** 进度条 */
    public static final String PROGRESS_BAR = "extractprogressbarap";
    /** 进度条包装 */
    public static final String PROGRESS_BAR_WRAPPER = "extractprogresswrapper";
    /** 进度比 */
    public static final String PERCENT = "extractpercent";

    private static Log log = LogFactory.getLog(EntityTplFormAiPlugin.class);
    
    /**
     * Maps the type-property name of each ItemClassProp on the bill to the names of the
     * ItemClassProps using it, e.g. a type field partytype shared by partya and partyb gives
     * {"partytype": {"partya","partyb"}}. Built on the first propertyChange_ callback and kept for
     * the plugin's lifetime, so a change of the type field also refreshes bookmarks bound to the
     * dependent fields.
     */
    private Map<String/*主数据类型字段*/, Set<String>/*主数据关联字段*/> itemClassPropTypeFields;

    /**
     * Routes clicks from both toolbars to itemClick, the document control's answers to the onGet*
     * callbacks, and progress-bar ticks to onProgress; without these registrations none of those
     * handlers would be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap","toolbarap1");
        WebOffice webOffice = getControl(WEBOFFICEAP);
        webOffice.addDataListener(this);
        ProgressBar extractProgressbarap = getControl("extractprogressbarap");
        extractProgressbarap.addProgressListener(this);
    }
    
    /**
     * The marker is read and removed once by the initFinished branch of onGetCustomParam, which
     * for a new bill may start extraction or a bookmark replace depending on how the contract is
     * being created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 控件初始化完成后按此标识处理新建单据
	    this.getView().getPageCache().put("openEventListener", "createNewData");
    }

    /**
     * Requests all bookmarks with id afterBindData only so onGetAllBookmarks stores the list in
     * document_all_bookmarks_cache; the refreshtable operation later reads that cache instead of
     * asking the control again. The progress wrapper stays hidden until progressBegin shows it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认藏起来
        this.getView().setVisible(false,"runningflex");
        WebOffice webOffice = getControl(WEBOFFICEAP);
        webOffice.getAllBookmarks("afterBindData");
        // 进度条包装
        this.getView().setVisible(false, PROGRESS_BAR_WRAPPER);
    }

    /**
     * Only the extract operation is handled. A first click runs the license check, then, for a
     * matching schema with method A or D, the privacy agreement check; then upload_key is stored
     * as "upload_extract" and, without ignore_confirm, the operation is cancelled and a confirm
     * box shown. confirmCallBack re-invokes with ignore_confirm, and that pass cancels again and
     * saves the document with callback id "beforeUpload_extract". Each cancelled pass leaves the
     * bill unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        // 智能提取按钮
        if (KEY_EXTRACT.equals(key)) {
            // The license comes first, so a user without it never sees the agreement form or the
            // confirm box.
            if (!checkLicense()) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("尚未购买该功能对应的许可，请购买后再使用。",
                        "EntityTplFormPlugin_16", "conc-conbs", new Object[0]));
                return;
            }
            // The schema is matched against the full data entity; a null schema, or any method
            // other than A or D (compared ignoring case), skips the agreement check entirely.
            ExtractSchema schema = ExtractServiceHelper.matchExtractSchema(this.getModel().getDataEntity(true));
            if (schema != null) {
                String method = schema.getMethod();
                if ("A".equalsIgnoreCase(method) || "D".equalsIgnoreCase(method)) {
                    // The service result is unboxed straight into the test below; a "userAgree"
                    // answer from the modal makes closedCallBack invoke extract again, which
                    // re-enters this method from the top.
                    Boolean isUserAgree = (Boolean)DispatchServiceHelper.invokeBizService("ai", "gai",
                            "GaiPrivacyService", "isUserAgree",
                            new Object[] {});
                    if (!isUserAgree) { // 未签订协议，弹出协议
                        args.setCancel(true);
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
            }
            // 缓存的 upload_key 与当前操作相同时直接放行
            String upload_key = this.getView().getPageCache().get("upload_key");
            // When the cached value equals the operation key, ignoring case, the entry is removed
            // and the operation is not cancelled; otherwise "upload_" plus the key is stored and
            // one of the two branches below cancels the operation.
            if (!key.equalsIgnoreCase(upload_key)) {
                this.getView().getPageCache().put("upload_key", "upload_" + key);
                RefObject<String> afterConfirm = new RefObject();
                // 带 ignore_confirm 参数时不弹确认框
                boolean contain_ignore_confirm = operate.getOption().tryGetVariableValue("ignore_confirm", afterConfirm);
                // tryGetVariableValue reports only whether the option holds ignore_confirm;
                // afterConfirm's value is never read, so any value, not just "true", skips the
                // confirm box.
                if (!contain_ignore_confirm) {
                    args.setCancel(true);
                    ConfirmCallBackListener backListener = new ConfirmCallBackListener(KEY_EXTRACT, this);
                    String msg = ResManager.loadKDString("智能提取包含多个提取项，耗时较长，确定开始提取？",
                            "EntityTplFormAiPlugin_0", "conc-conbs", new Object[0]);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, backListener);
                } else {
                    // 有ignore标识的，先保存文档
                    args.setCancel(true);
                    // The save answer comes back through the control under id
                    // "beforeUpload_extract"; the operation itself stays cancelled in this branch.
                    WebOfficeServiceFactory.getWebOfficervice().save((WebOffice)this.getControl("webofficeap"), "beforeUpload_" + key);
                }

            } else {
                this.getView().getPageCache().remove("upload_key");
            }
        }
    }

    /**
     * Dispatches on the finished operation: extract asks the document for its content, replace
     * asks for all bookmarks, refreshtable rewrites table bookmarks, and other keys fall through
     * to default.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        WebOffice webOffice = this.getControl(WEBOFFICEAP);
        switch (operateKey) {
            case KEY_EXTRACT:

                // 如果是新增不允许智能提取
                Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
                // Extraction needs a stored bill because onGetCustomParam passes the primary key
                // to the extraction task: a null or 0 key, or a key with no stored record for this
                // entity, stops here with a tip.
                if (pkValue == null || pkValue == 0L || !QueryServiceHelper.exists(this.getView().getEntityId(), pkValue)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。",
                            "EntityTplFormAiPlugin_2", "conc-conbs", new Object[0]));
                    break;
                }
                // llmTaskId is set by onGetCustomParam when a task starts and removed by
                // onProgress on success, error or terminal status, so it blocks a second task
                // while one is being polled.
                String llmTaskId = this.getView().getPageCache().get("llmTaskId");
                if (StringUtils.isNotEmpty(llmTaskId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("智能提取正在运行中，不允许重复操作。",
                            "EntityTplFormAiPlugin_1", "conc-conbs", new Object[0]));
                    return;
                }
                // 向webOffice获取文档内容
                sendExtractToWeboffice();
                break;
            // The answer arrives in onGetAllBookmarks with id "replace", which formats every bound
            // text and table bookmark from the current bill.
            case "replace":
                // 触发书签替换
                webOffice.getAllBookmarks("replace");
                break;
            // Uses the bookmark list cached by the latest onGetAllBookmarks call when present;
            // otherwise it fetches the list and the refreshtable branch of onGetAllBookmarks
            // performs the same steps. The order matters: protection is lifted, edit mode queried,
            // tables written, then protection restored after the delay.
            case "refreshtable":
                String bookCache = getPageCache().get("document_all_bookmarks_cache");
                log.info("bookCache:{}",bookCache);
                if (!StringUtils.isEmpty(bookCache)) {
                    List<String> bookMarkList = JSON.parseArray(bookCache, String.class);
                    log.info("refreshtable update table.");
                    disableProtect(webOffice);

                    WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
                    updateTableFieldValue(bookMarkList, webOffice);
                    getView().addClientCallBack(SET_VAR_TEXT_CONTENT_CONTROL_READ,DEFAULT_TIME_LOCK_DOCUMENT);
                } else {
                    log.info("afterDoOperation get all bookmarks 'refreshtable'");
                    webOffice.getAllBookmarks("refreshtable");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The updatetable toolbar item does not write the document itself; it invokes the refreshtable
     * operation so afterDoOperation runs the table refresh.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        log.info("itemClick key:{}",key);
        if ("updatetable".equals(key)){
            this.getView().invokeOperation("refreshtable");
        }
    }

    /**
     * Asks for all bookmarks with id tableChange_ plus the entry name; onGetAllBookmarks then
     * hands the list to tableChange, which rebuilds every table bookmark with a column bound to a
     * property of that entry.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        if (entryProp != null) {
            String entryName = entryProp.getName();
            if (StringUtils.isNotEmpty(entryName)) {
                WebOffice webOffice = getControl(WEBOFFICEAP);
                webOffice.getAllBookmarks("tableChange_"+entryName);
            }
        }
    }

    /**
     * Same request as afterDeleteRow, for a whole entry being cleared; the per-request list
     * checked in tableChange keeps a table from being rebuilt twice in one request.
     */
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        if (entryProp != null) {
            String entryName = entryProp.getName();
            if (StringUtils.isNotEmpty(entryName)) {
                WebOffice webOffice = getControl(WEBOFFICEAP);
                webOffice.getAllBookmarks("tableChange_"+entryName);
            }
        }
    }

    /**
     * Only a Yes answer re-invokes extract, now with ignore_confirm set to "true", so
     * beforeDoOperation takes the save branch instead of showing the box again; any other answer
     * ends the flow.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        switch (callBackId) {
            case KEY_EXTRACT:
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(IGNORE_CONFIRM, "true");
                    this.getView().invokeOperation(KEY_EXTRACT, operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The agreement form reports consent by returning the string "userAgree"; any other return
     * data, including null, leaves extraction unstarted. The re-invoked operation carries no
     * options, so beforeDoOperation will still show the confirm box.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (PRIVACY_AGREEMENT_SIGN.equals(actionId)) { // 协议签订弹窗回调
            String evtReturnData = (String)evt.getReturnData();
            if ("userAgree".equals(evtReturnData)) { // 隐私协议-同意
                this.getView().invokeOperation(KEY_EXTRACT);
            }
        }
    }

    /**
     * Pushes a field change into the document. While extractChange is "true", the extract
     * parameter propertychange decides whether syncing happens; when it is false the method
     * returns at once, also skipping the background reset at the end. Sync runs only for a bill
     * not in ADDNEW status with a contract template set: an entry field asks for a tableChange_
     * refresh of its entry, a header field for a propertyChange_ refresh.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String extractChange = this.getView().getPageCache().get("extractChange");
        // getOrDefault covers a missing key; a stored value is cast to Boolean.
        if ("true".equals(extractChange)) {
            Map<String, Object> extractParams = ParamSettingsInfoHelper.getExtractParams();
            boolean isPropertyChange = (Boolean)extractParams.getOrDefault("propertychange", false);
            // 本次提取中，是否使用手动改变部分同步书签功能
            if (!isPropertyChange) {
                return;
            }
        }
        BillOperationStatus status = ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus();
        // 合同模板
        Object modelcontract = this.getModel().getValue("modelcontract");
        if (status.getValue() != OperationStatus.ADDNEW.getValue() && modelcontract != null) {
            IDataEntityProperty property = e.getProperty();
            // 变更字段标识
            String name = property.getName();
            if (property != null) {
                IDataEntityType parent = property.getParent();
                WebOffice webOffice = getControl(WEBOFFICEAP);
                if (parent != null) {
                    String requestId = RequestContext.get().getRequestId();
                    // The page cache entry keyed by the current request id holds a JSON list of
                    // names already refreshed in this request; onGetAllBookmarks and tableChange
                    // add table bookmark names to the same list. Example: two fields of
                    // performentry changed in one request send only one tableChange_performentry
                    // request.
                    String tableChangeRequests = this.getView().getPageCache().get(requestId);
                    List<String> reqChangeTables = new ArrayList<>();
                    if (StringUtils.isNotEmpty(tableChangeRequests)) {
                        reqChangeTables = SerializationUtils.fromJsonString(tableChangeRequests, List.class);
                    }
                    if (parent instanceof EntryType) {
                        String parentName = parent.getName();
                        // 同一请求内已处理的分录不再重复处理
                        if (!reqChangeTables.contains(parentName)) {
                            // 根据业务字段查询所在的字段书签(表格)
                            webOffice.getAllBookmarks("tableChange_" + parentName);
                            // 避免重复添加分录
                            reqChangeTables.add(parentName);
                            this.getView().getPageCache().put(requestId, SerializationUtils.toJsonString(reqChangeTables));
                        }
                    } else if (parent instanceof MainEntityType) {
                        // 【核心】 根据业务字段查询所在的字段书签(表头)
                        webOffice.getAllBookmarks("propertyChange_"+name);
                        
                        // A change to signallamount also requests a tableChange_performentry
                        // refresh, unless performentry is already in this request's list.
                        if ("signallamount".equals(name)) {
                        	if (!reqChangeTables.contains("performentry")) {
                        		webOffice.getAllBookmarks("tableChange_performentry");
                        	}
                        }
                    }
                }
            }
        }

        // Runs for every change that passes the early return, even when no sync happened: the
        // changed field's control gets an empty "bc" value, clearing any background colour set on
        // it.
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        HashMap<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("bc", "");
        // 清除字段背景色
        this.getView().updateControlMetadata(name, fieldMap);
    }

    /**
     *  key 为关键点编码 value 为绑定好的业务字段，单据主字段对应的录入字段key为field、特殊值处理规则-key为settings
     * @return
     */
    private Map<String, Map<String, String>> getKeyPoint_BizFieldMapping() {
        // Reads the single enabled mscon_bizmapping record for this form's entity; without one the
        // result is empty and every later bookmark lookup finds no binding. Each entry row with a
        // vardata key point adds one map entry, and a later row with the same key point code
        // replaces an earlier one. Example: code tim37 bound to "partya.name" with a settings tag
        // gives {"tim37": {"field":"partya.name","settings":...}}.
        Map<String, Map<String, String>> keyPoint_BizFieldMap = new HashMap<>();
        //取出当前模型下面的业务字段并封装成一个容器
        QFilter entityFilter = new QFilter("entity.number", "=", this.getView().getEntityId());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject bizMapping = BusinessDataServiceHelper.loadSingle("mscon_bizmapping",
                new QFilter[]{entityFilter, enableFilter});
        if (bizMapping != null) {
            DynamicObjectCollection entrys = bizMapping.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                DynamicObject vardata = entry.getDynamicObject("vardata");
                String bizFieldNumber = entry.getString("bizfieldnumber");
                String settings = entry.getString("settings_tag");
                if (vardata != null) {
                    //key为关键点编码 value为绑定好的业务字段
                    Map<String, String> bizField = new HashMap<>();
                    String varNumber = vardata.getString("number");
                    if (StringUtils.isNotEmpty(bizFieldNumber)){
                        bizField.put("field",bizFieldNumber);
                        // 特殊处理
                        if (StringUtils.isNotEmpty(settings)){
                            bizField.put("settings",settings);
                        }
                    }
                    // A key point with no bound business field is still stored, as an empty map;
                    // getMarkBook_BizFieldMapping then drops it from a text bookmark and keeps a
                    // null column for it in a table. settings is kept only together with a
                    // non-empty field.
                    keyPoint_BizFieldMap.put(varNumber,bizField);
                }
            }
        }
        return keyPoint_BizFieldMap;
    }

    /**
     * bookMark 绑定的变量
     * @return
     */
    private Map<String, Object> getMarkBook_KeyPointMapping(List<String> bookmarks) {
        // Resolves each bookmark to its key point or key points. A text bookmark's code is the
        // part after its last underscore, so var_text_tim37 gives tim37, and its value is a map
        // with number and localized name; codes absent from mscon_vardata are left out. A table
        // bookmark is looked up by its full name in mscon_markrecord, and its value is a list with
        // one map per markdetail row, in row order. Callers tell the two value kinds apart with
        // instanceof.
        Map<String,Object> markBook_KeyPointMapping = new HashMap<>();
        Set<String> tableMarkBookSet = new HashSet<>();
        Map<String,String> headMarkBookMap = new HashMap<>();
        for (String bookmark : bookmarks) {
            // key: markbook
            if (bookmark.startsWith("var_text_")) {
                String keyPoint = bookmark.substring(bookmark.lastIndexOf('_')+1);
                headMarkBookMap.put(bookmark,keyPoint);
            } else if (bookmark.startsWith("var_table_")) {
                tableMarkBookSet.add(bookmark);
            }
        }
        // All text codes go into one "in" query, and each bookmark takes the first record whose
        // number matches exactly.
        if (headMarkBookMap.size() > 0) {
            DynamicObject[] varDatas = BusinessDataServiceHelper.load("mscon_vardata",
                    "number,name,vartype", new QFilter[]{new QFilter("number", "in", headMarkBookMap.values())});
            if (varDatas != null && varDatas.length > 0) {
                for (Map.Entry<String, String> bookMarkPoint : headMarkBookMap.entrySet()) {
                    String bookMark = bookMarkPoint.getKey();
                    String keyPoint = bookMarkPoint.getValue();
                    for (DynamicObject varData : varDatas) {
                        String keyPointNumber = varData.getString("number");
                        if (keyPointNumber.equals(keyPoint)) {
                            Map<String, String> keyPointInfo = new HashMap<>();
                            keyPointInfo.put("number",keyPointNumber);
                            keyPointInfo.put("name",varData.getLocaleString("name").getLocaleValue());
                            markBook_KeyPointMapping.put(bookMark,keyPointInfo);
                            break;
                        }
                    }
                }
            }
        }

        if (tableMarkBookSet.size() > 0) {
            DynamicObject[] markRecords = BusinessDataServiceHelper.load("mscon_markrecord",
                    "markbook,marktype,markdetail,settings_tag", new QFilter[]{new QFilter("markbook", "in",
                            tableMarkBookSet)});
            for (DynamicObject markRecord : markRecords) {
                String markbook = markRecord.getString("markbook");
                String marktype = markRecord.getString("marktype");
                // 表格类型需要特殊处理
                String settings = markRecord.getString("settings_tag");
                /*
                [{"id":"1755765088196427776","displayName":"审计单位"},
                 {"id":"1755748452951059456","displayName":"申报单位"},
                 {"id":"1755757606627010560","displayName":"申报类型"}]
                 */
                Map<String,String> varText = new HashMap<>();
                // settings_tag, when present, is a JSON list of id and displayName pairs; a
                // displayName for a key point's id replaces the key point's own name as the column
                // header.
                if (StringUtils.isNotEmpty(settings)) {
                    List<Map<String, String>> settingMap = SerializationUtils.fromJsonString(settings,
                            List.class);
                    if (settingMap != null) {
                        for (Map<String,String> varSetting : settingMap) {
                            String text = varSetting.get("displayName");
                            String id = varSetting.get("id");
                            varText.put(id,text);
                        }
                    }
                }

                DynamicObjectCollection markDetails = markRecord.getDynamicObjectCollection("markdetail");
                if (markDetails!=null) {
                    List<Map<String, String>> list = new ArrayList<>();
                    for (DynamicObject keyPoint : markDetails) {
                        DynamicObject fbasedataid = keyPoint.getDynamicObject("fbasedataid");
                        Map<String, String> keyPointInfo = new HashMap<>();
                        String number = fbasedataid.getString("number");
                        keyPointInfo.put("number",number);

                        // 如果设置了表头名
                        String id = fbasedataid.getPkValue().toString();
                        String text = varText.get(id);
                        if (StringUtils.isNotEmpty(text)) {
                            keyPointInfo.put("name",text);
                        } else {
                            keyPointInfo.put("name",fbasedataid.getLocaleString("name").getLocaleValue());
                        }

                        list.add(keyPointInfo);
                    }
                    // A mark record without a markdetail collection adds no entry, so its bookmark
                    // gets no table.
                    markBook_KeyPointMapping.put(markbook,list);
                }
            }
        }
        return markBook_KeyPointMapping;
    }

    /**
     * 获取书签绑定的业务字段
     * @return
     */
    private Map<String, Object> getMarkBook_BizFieldMapping(List<String> bookmarks) {
        // bookmark, 1. Map，2. List<Map>
        Map<String, Object> markBook_BizFieldMapping = new HashMap<>();
        // key: markbook
        Map<String, Object> markBook_keyPointMapping = getMarkBook_KeyPointMapping(bookmarks);
        // key:变量编码，value:业务字段
        Map<String, Map<String, String>> keyPoint_bizFieldMapping = getKeyPoint_BizFieldMapping();
        // Joins bookmark-to-key-point with key-point-to-business-field. For a text bookmark the
        // value is the binding map when its field is non-empty, null when the key point has no
        // binding at all, and absent when the binding's field is empty. For a table bookmark it is
        // a list aligned by column with the key point list, null for unbound columns; getTableRows
        // relies on that alignment to pair headers with values. Example: tim1 bound to
        // "entry.amount" and tim2 unbound give [{"field":"entry.amount"}, null].
        for (Map.Entry<String, Object> markBook_KeyPoint : markBook_keyPointMapping.entrySet()) {
            String markBook = markBook_KeyPoint.getKey();
            // {"number":"tim37","name":"签约申报单位"}
            Object keyPoint = markBook_KeyPoint.getValue();

            if (keyPoint instanceof Map) {
                Map<String, String> keyPointInfo = (Map<String, String>) keyPoint;
                Map<String, String> bizField = (Map)keyPoint_bizFieldMapping.get(keyPointInfo.get("number"));
                if (bizField!=null) {
                    String field = bizField.get("field");
                    if (StringUtils.isNotEmpty(field)) {
                        markBook_BizFieldMapping.put(markBook,bizField);
                    }
                } else {
                    markBook_BizFieldMapping.put(markBook,null);
                }
            } else if (keyPoint instanceof List){
                List<Map<String, String>> keyPoints = (List<Map<String, String>>) keyPoint;
                List<Map<String, String>> bizFields = new ArrayList<>();

                for (Map<String, String> point : keyPoints) {
                    Map<String, String> bizField = keyPoint_bizFieldMapping.get(point.get("number"));
                    if (bizField!=null) {
                        String field = bizField.get("field");
                        if (StringUtils.isNotEmpty(field)) {
                            bizFields.add(bizField);
                        } else {
                            bizFields.add(null);
                        }
                    } else {
                        bizFields.add(null);
                    }
                }
                // An empty key point list gives no entry, so getTableRows returns null for that
                // bookmark and no table is written.
                if (bizFields.size() > 0) {
                    markBook_BizFieldMapping.put(markBook,bizFields);
                }
            }
        }
        return markBook_BizFieldMapping;
    }

    /**
     * Every answer to getAllBookmarks lands here and is told apart by its request id; each branch
     * below matches one id family. Whatever the id, the returned list first replaces
     * document_all_bookmarks_cache.
     */
    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent evt) {
        String id = evt.getId();
        log.info("onGetAllBookmarks id:{}",id);
        WebOffice webOffice = getControl(WEBOFFICEAP);
        // id: replace
        List<String> bookmarks = evt.getBookmarks();
        getPageCache().put("document_all_bookmarks_cache",JSONObject.toJSONString(bookmarks));
        // Rewrites every bound bookmark from the current bill. Text values come from
        // BookMarkReplaceHelper.format with the binding and its settings; a null or blank result
        // is written as a single space, e.g. "  " becomes " ". Table bookmarks are collected as
        // row arrays and skipped when this request already rewrote them.
        if ("replace".equals(id)) {
            Map<String, Object> markBook_bizFieldMapping = getMarkBook_BizFieldMapping(bookmarks);
            Map<String, Object> markBook_keyPointMapping = getMarkBook_KeyPointMapping(bookmarks);

            DynamicObject bill = getModel().getDataEntity(true);
            List<WebOfficeMark> markBooks = new ArrayList<>();
            Map<String/*table bookMark*/, String[][]> tableDatas = new HashMap<>(0);
            for (String bookmark : bookmarks) {
                if (bookmark.startsWith("var_text_")) {
                    Map<String, String> bizFieldInfo = (Map<String, String>) markBook_bizFieldMapping.get(bookmark);
                    if (bizFieldInfo != null) {
                        String bizField = bizFieldInfo.get("field");
                        if (StringUtils.isNotEmpty(bizField)) {
                            Object value = BookMarkReplaceHelper.format(bizFieldInfo,bill);
                            String valueText = null;
                            if (value!=null) {
                                String text = value.toString();
                                if (StringUtils.isNotEmpty(text.trim())) {
                                    valueText = "" + text + "";
                                } else {
                                    valueText = " ";
                                }
                            }else {
                                valueText = " ";
                            }
                            WebOfficeMark mark = new WebOfficeMark(bookmark, valueText);
                            markBooks.add(mark);
                        }
                    }
                } else if (bookmark.startsWith("var_table_")) {
                    String[][] data = getTableRows(markBook_bizFieldMapping, markBook_keyPointMapping, bill, bookmark);
                    if (data!=null) {
                        // 同一请求内避免重复更新同一表格
                        String requestId = RequestContext.get().getRequestId();
                        // The first table of a request starts a new list and later tables are
                        // appended; a table already listed by propertyChanged or tableChange is
                        // not written again.
                        String tableChangeRequests = this.getView().getPageCache().get(requestId);
                        if (StringUtils.isNotEmpty(tableChangeRequests)) {
                            List<String> reqChangeTables = SerializationUtils.fromJsonString(tableChangeRequests, List.class);
                            if (!reqChangeTables.contains(bookmark)) {
                                // 收集表格重做数据
                                tableDatas.put(bookmark, data);
                                reqChangeTables.add(bookmark);
                                this.getView().getPageCache().put(requestId, SerializationUtils.toJsonString(reqChangeTables));
                            }
                        } else {
                            // 收集表格重做数据
                            tableDatas.put(bookmark, data);
                            this.getView().getPageCache().put(requestId, SerializationUtils.toJsonString(Collections.singletonList(bookmark)));
                        }
                    }
                }
            }

            log.info("replace update field and table var,markBooks:{},tableDatas:{}",markBooks,tableDatas);
            // The three write paths share one order: lift protection, query edit mode, modify text
            // marks, add tables, then schedule enableProtect. When neither marks nor tables were
            // collected, the document and its protection are left untouched.
            if (markBooks.size() > 0 && !tableDatas.isEmpty()) {
                disableProtect(webOffice);
                log.info("start modify bookmarks :{}",JSONObject.toJSONString(markBooks));
                WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
                webOffice.modifyMarks(markBooks);
                log.info("end modify bookmarks...");

                WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
                for (Map.Entry<String/*table bookMark*/, String[][]> entry : tableDatas.entrySet()) {
                    log.info("start weboffice add table,key:{},value:{}",entry.getKey(),entry.getValue());
                    webOffice.addTable(entry.getKey(), entry.getValue());
                    log.info("end weboffice add table...");
                }
                getView().addClientCallBack(SET_VAR_TEXT_CONTENT_CONTROL_READ,DEFAULT_TIME_LOCK_DOCUMENT);
            } else if (markBooks.size() > 0) {
                disableProtect(webOffice);
                log.info("start modify bookmarks :{}",JSONObject.toJSONString(markBooks));
                WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
                webOffice.modifyMarks(markBooks);
                log.info("end modify bookmarks...");
                getView().addClientCallBack(SET_VAR_TEXT_CONTENT_CONTROL_READ,DEFAULT_TIME_LOCK_DOCUMENT);
            } else if (!tableDatas.isEmpty()) {
                disableProtect(webOffice);
                WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
                for (Map.Entry<String/*table bookMark*/, String[][]> entry : tableDatas.entrySet()) {
                    log.info("start weboffice add table,key:{},value:{}",entry.getKey(),entry.getValue());
                    webOffice.addTable(entry.getKey(), entry.getValue());
                    log.info("end weboffice add table...");
                }
                getView().addClientCallBack(SET_VAR_TEXT_CONTENT_CONTROL_READ,DEFAULT_TIME_LOCK_DOCUMENT);
            }
        }
        // id: propertyChange_ 业务字段变更时触发
        if (StringUtils.isNotEmpty(id) && id.startsWith("propertyChange_")) {
            // key: markbook
            Map<String, Object> markBook_bizFieldMapping = getMarkBook_BizFieldMapping(bookmarks);
            // 根据业务字段查询所在的字段书签
            String field = id.substring(id.indexOf("_") + 1);
            // The changed field is the text after the first underscore, so propertyChange_party_a
            // gives party_a; underscores inside the field name survive.
            List<WebOfficeMark> markBooks = new ArrayList<>();
            DynamicObject bill = getModel().getDataEntity(true);
            
            // 获取到关联的主数据字段信息
            if (itemClassPropTypeFields == null) {
            	// Filled only on the first pass; an empty map, when the bill has no ItemClassProp,
            	// is kept and not rebuilt later.
            	itemClassPropTypeFields = new HashMap<>();
            	MainEntityType dataEntityType = (MainEntityType)bill.getDataEntityType();
            	Map<String, IDataEntityProperty> fields = dataEntityType.getFields();
            	
            	for (IDataEntityProperty fieldPro : fields.values()) {
            		if (fieldPro instanceof ItemClassProp) {
            			ItemClassProp itemClassProp = (ItemClassProp) fieldPro;
            			String typePropName = itemClassProp.getTypePropName();
            			Set<String> itemClassProps = itemClassPropTypeFields.computeIfAbsent(typePropName, key -> new HashSet<>());
            			itemClassProps.add(itemClassProp.getName());
            		}
            	}
            }

            Set<String> itemClassProps = new HashSet<>();
            Map<String/*table bookMark*/, String[][]> tableDatas = new HashMap<>(0);
            // itemClassProps holds the fields whose type property is the changed field, or stays
            // empty.
            if (itemClassPropTypeFields != null && itemClassPropTypeFields.containsKey(field)) {
            	Set<String> itemClassProp = itemClassPropTypeFields.get(field);
            	if (itemClassProp != null) {
            		itemClassProps = itemClassProp;
            	}
            }

            // 更新字段书签
            for (Map.Entry<String, Object> markBook_BizField : markBook_bizFieldMapping.entrySet()) {
                String bookMark = markBook_BizField.getKey();

                // Only text bookmarks are refreshed here, and tableDatas stays empty in this
                // branch, so the text-only write path below is the one taken. A binding like
                // "partya.name" has root partya and is refreshed when the changed field is partya,
                // when partya is an item-class field whose type property changed, or when the
                // whole binding equals the changed field.
                if (bookMark.startsWith("var_text_")) {
                    Map<String, String> bizFieldInfo = (Map<String, String>)markBook_BizField.getValue();
                    if (bizFieldInfo != null) {
                    	String bizRootField = null;
                        String bizField = bizFieldInfo.get("field");
                        if (StringUtils.isNotEmpty(bizField) && bizField.contains(".")) {
                        	bizRootField = bizField.split("\\.")[0];
                        } 
                        if (((bizRootField != null) && (bizRootField.equals(field) || itemClassProps.contains(bizRootField)))  || bizField.equals(field)) {
                            Object value = BookMarkReplaceHelper.format(bizFieldInfo,bill);
                            String valueText = null;
                            if (value!=null) {
                                String text = value.toString();
                                if (StringUtils.isNotEmpty(text.trim())) {
                                    valueText = "" + text + "";
                                } else {
                                    valueText = " ";
                                }
                            }else {
                                valueText = " ";
                            }
                            WebOfficeMark mark = new WebOfficeMark(bookMark, valueText);
                            markBooks.add(mark);
                        }
                    } else {
                        // Reached for bookmarks whose key point has no business-field binding, the
                        // null value from getMarkBook_BizFieldMapping.
                        log.warn("bookmark {} field can't find business field mapping,ingroe value change", bookMark);
                    }
                }
            }

            log.info("property change update field and table var,markBooks:{},tableDatas:{}",markBooks,tableDatas);
            if (markBooks.size() > 0 && !tableDatas.isEmpty()) {
                disableProtect(webOffice);
                log.info("start modify bookmarks :{}",JSONObject.toJSONString(markBooks));
                WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
                webOffice.modifyMarks(markBooks);
                log.info("end modify bookmarks...");

                // After writing, each changed bookmark is located in the document in turn.
                for (WebOfficeMark mark : markBooks) {
                    WebOfficeServiceFactory.getWebOfficervice().locate(webOffice,mark.getField());
                }

                WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
                for (Map.Entry<String/*table bookMark*/, String[][]> entry : tableDatas.entrySet()) {
                    log.info("start weboffice add table,key:{},value:{}",entry.getKey(),entry.getValue());
                    webOffice.addTable(entry.getKey(), entry.getValue());
                    log.info("end weboffice add table...");
                }
                getView().addClientCallBack(SET_VAR_TEXT_CONTENT_CONTROL_READ,DEFAULT_TIME_LOCK_DOCUMENT);
            }else if (markBooks.size() > 0) {
                disableProtect(webOffice);
                log.info("start modify bookmarks :{}",JSONObject.toJSONString(markBooks));
                WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
                webOffice.modifyMarks(markBooks);
                log.info("end modify bookmarks...");
                getView().addClientCallBack(SET_VAR_TEXT_CONTENT_CONTROL_READ,DEFAULT_TIME_LOCK_DOCUMENT);
            } else if (!tableDatas.isEmpty()) {
                disableProtect(webOffice);
                WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
                for (Map.Entry<String/*table bookMark*/, String[][]> entry : tableDatas.entrySet()) {
                    log.info("start weboffice add table,key:{},value:{}",entry.getKey(),entry.getValue());
                    webOffice.addTable(entry.getKey(), entry.getValue());
                    log.info("end weboffice add table...");
                }
                getView().addClientCallBack(SET_VAR_TEXT_CONTENT_CONTROL_READ,DEFAULT_TIME_LOCK_DOCUMENT);
            }
        }
        // id: tableChange_ 表格类型的字段变更时触发
        if (StringUtils.isNotEmpty(id) && id.startsWith("tableChange_")) {
            // The entry key is the text after the first underscore, e.g. tableChange_performentry
            // gives performentry; tableChange fills tableDatas with rebuilt tables, and protection
            // is lifted only when it returned at least one.
            String entryKey = id.substring(id.indexOf("_") + 1);
            Map<String/*table bookMark*/, String[][]> tableDatas = new HashMap<>(0);
            tableChange(entryKey, bookmarks, tableDatas);
            log.info("table change update table datas:{}",tableDatas);
            if (!tableDatas.isEmpty()) {
                disableProtect(webOffice);
                WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
                for (Map.Entry<String/*table bookMark*/, String[][]> entry : tableDatas.entrySet()) {
                    log.info("start weboffice add table,key:{},value:{}",entry.getKey(),entry.getValue());
                    webOffice.addTable(entry.getKey(), entry.getValue());
                    log.info("end weboffice add table...");
                }
                getView().addClientCallBack(SET_VAR_TEXT_CONTENT_CONTROL_READ,DEFAULT_TIME_LOCK_DOCUMENT);
            }
        }
        // id: keyPointExtract 逐个获取书签文本
        if ("keyPointExtract".equals(id)) {
            // Starts bookmark-by-bookmark reading. Empty names and random_ bookmarks are dropped,
            // the rest is stored as extractbookmarks, and one getTextByBookmark request goes out
            // per bookmark; onGetTextByBookmark removes each as it answers and sets
            // bookMarkExtractStatus to finish when none remain. With no bookmarks left, the status
            // is finish at once.
            IPageCache pageCache = this.getView().getPageCache();
            bookmarks.removeIf(bookmark -> StringUtils.isEmpty(bookmark) || bookmark.startsWith("random_"));
            pageCache.put("extractbookmarks",SerializationUtils.toJsonString(bookmarks));
            if (bookmarks.size() > 0) {
                pageCache.put("bookMarkExtractStatus","running");
                for (String bookmark : bookmarks) {
                    if (StringUtils.isNotEmpty(bookmark) && !bookmark.startsWith("random_")) {
                        webOffice.getTextByBookmark(bookmark);
                    }
                }
            } else {
                pageCache.put("bookMarkExtractStatus","finish");
            }
        }
        // Same sequence as the cached path in afterDoOperation, using the list just returned.
        if ("refreshtable".equalsIgnoreCase(id)) {
            log.info("refreshtable update table.");
            disableProtect(webOffice);
            WebOfficeServiceFactory.getWebOfficervice().queryRestrictEditMode(webOffice);
            updateTableFieldValue(bookmarks, webOffice);
            getView().addClientCallBack(SET_VAR_TEXT_CONTENT_CONTROL_READ,DEFAULT_TIME_LOCK_DOCUMENT);
        }
        // Writes the same cache entry already written at the top of this method.
        if ("afterBindData".equalsIgnoreCase(id)) {
            getPageCache().put("document_all_bookmarks_cache",JSONObject.toJSONString(bookmarks));
        }
    }

    /**
     * True only when the bill has a contract template whose restricteditstatus is A, compared
     * ignoring case; the template is reloaded from the cache by its key. No template gives false.
     */
    private boolean isRestrictedit() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObject model = bill.getDynamicObject("modelcontract");
        if (model != null) {
            Object pk = model.getPkValue();
            model = BusinessDataServiceHelper.loadSingleFromCache(pk, "mscon_modelcontract");
            String restricteditstatus = model.getString("restricteditstatus");
            log.info("restricteditstatus:{}",restricteditstatus);
            if ("A".equalsIgnoreCase(restricteditstatus)) {
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Lifts protection only when all three hold: the enable_protect_mode parameter is true, the
     * edit type is one of the two accepted codes, and the template is restricted; in any other
     * case it does nothing. enableProtect checks the same three conditions, so protection is
     * restored exactly where it was lifted, as long as those inputs do not change in between.
     */
    public void disableProtect(WebOffice office) {
        log.info("start disable protect...");
        boolean enable = isEnableProtectMode();
        boolean isWpsEdit = isWpsEdit();
        log.info("param setting protect mode enable:{},isWpsEdit:{}",enable,isWpsEdit);
        if (!enable || !isWpsEdit) {
            return;
        }
        boolean status = isRestrictedit();
        log.info("restricteditstatus:{}",status);
        // 限制修改
        if (!status) {
            return;
        }
        WebOfficeServiceFactory.getWebOfficervice().disableProtect(office);
        log.info("end disable protect...");
    }

    /**
     * Called from clientCallBack after the delayed SET_VAR_TEXT_CONTENT_CONTROL_READ; returns
     * without action under the same conditions as disableProtect.
     */
    public void enableProtect(WebOffice office) {
        log.info("start enable protect...");
        boolean enable = isEnableProtectMode();
        boolean isWpsEdit = isWpsEdit();
        log.info("param setting protect mode enable:{},isWpsEdit:{}",enable,isWpsEdit);

        if (!enable || !isWpsEdit) {
            return;
        }
        boolean status = isRestrictedit();
        log.info("restricteditstatus:{}",status);
        if (!status) {
            return;
        }
        WebOfficeServiceFactory.getWebOfficervice().enableProtect(office);
        log.info("end enable protect...");

    }

    /**
     * True only for edit type "22" or "21"; other values leave protection untouched.
     */
    private boolean isWpsEdit() {
        String type = AttachmentParamUtil.getEditType();
        log.info("word edit type : {}",type);
        return type.equals("22") || type.equals("21");
    }

    // 读取参数 enable_protect_mode，未配置时不启用保护模式
    private boolean isEnableProtectMode() {
        String mode = StringUtils.getStringValue(ParamSettingsInfoHelper.getDefineParameter("enable_protect_mode"));
        log.info("enable_protect_mode setting:{}",mode);
        if (StringUtils.isEmpty(mode)) {
            return false;
        }
        // Boolean.parseBoolean accepts only "true", ignoring case, so "TRUE" enables protection
        // while "1" or "yes" do not.
        return Boolean.parseBoolean(mode);
    }

    /**
     * SET_VAR_TEXT_CONTENT_CONTROL_READ restores protection after a document write. A name
     * starting with intelligent_extract_call_ reads its data from the page cache under the same
     * name with _call_ replaced by _returndata_, e.g. intelligent_extract_call_7 reads
     * intelligent_extract_returndata_7.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        log.info("clientCallBack name:{}",name);
        if (name.equals(SET_VAR_TEXT_CONTENT_CONTROL_READ)) {
            WebOffice webOffice = getControl(WEBOFFICEAP);
            enableProtect(webOffice);
        } else if (name.startsWith("intelligent_extract_call_")) {
            // 智能提取核对页回传：单头字段赋值，分录按回传行重建
            Map<String, Object> data = SerializationUtils.fromJsonString(getPageCache().get(name.replace("_call_", "_returndata_")), Map.class);
            // List values are entry data: the entry is emptied and one new row is created per
            // returned map, each cell set through TextValueHelper at that row index. Other values
            // set header fields. String.valueOf turns a null value into the text "null".
            for (Map.Entry<String, Object> field : data.entrySet()) {
                if (field.getValue() instanceof List) {
                    getModel().deleteEntryData(field.getKey());
                    for (Map<String, Object> row : (List<Map<String, Object>>) field.getValue()) {
                        int index = getModel().createNewEntryRow(field.getKey());
                        row.forEach((key, value) -> TextValueHelper.setValue(getModel(), key, String.valueOf(value), index));
                    }
                } else {
                    TextValueHelper.setValue(getModel(), field.getKey(), String.valueOf(field.getValue()));
                }
            }
        }
    }

    /**
     * 表格变量填充
     * @param bookmarks
     * @param webOffice
     */
    private void updateTableFieldValue(List<String> bookmarks, WebOffice webOffice) {
        // Rewrites every var_table_ bookmark that has a binding, with no per-request check, unlike
        // the replace branch and tableChange; the caller lifts protection before and schedules its
        // restore after.
        log.info("updateTableFieldValue bookmarks:{}",bookmarks);
        Map<String, Object> markBook_bizFieldMapping = getMarkBook_BizFieldMapping(bookmarks);
        Map<String, Object> markBook_keyPointMapping = getMarkBook_KeyPointMapping(bookmarks);
        log.info("updateTableFieldValue markBook_bizFieldMapping:{}",markBook_bizFieldMapping);
        log.info("updateTableFieldValue markBook_keyPointMapping:{}",markBook_keyPointMapping);
        DynamicObject bill = getModel().getDataEntity(true);
        for (Map.Entry<String, Object> markBook_BizField : markBook_bizFieldMapping.entrySet()) {
            String bookMark = markBook_BizField.getKey();
            // 更新表格标签
            if (bookMark.startsWith("var_table_")) {
                String[][] data = getTableRows(markBook_bizFieldMapping, markBook_keyPointMapping, bill, bookMark);
                log.info("updateTableFieldValue bookMark:{},data:{}",bookMark,data);
                if (data!=null) {
                    webOffice.addTable(bookMark,data);
                }
            }
        }
    }

    /**
     * 分录数据变更后，收集需要重新生成的表格数据
     * @param entryKey 分录标识
     * @param bookmarks 所有标签
     * @param tableDatas 需要更新的表格
     */
    private void tableChange(String entryKey, List<String> bookmarks, Map<String, String[][]> tableDatas) {
        // Nothing is rebuilt for an empty entry key or for attentry.
        if (StringUtils.isEmpty(entryKey)) {
            return;
        }
        // 排除附件分录
        if ("attentry".equals(entryKey)) {
            return;
        }
        // props holds every property name of the entry's row type, and a table is rebuilt when any
        // bound column's root field is one of them. Example: a column bound to "supplier.name" has
        // root supplier; if the entry rows have a supplier property, the table is rebuilt. A
        // binding without a dot is compared whole.
        DynamicObjectCollection entryRows = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        Set<String> props = new HashSet<>();
        DynamicObjectType entryType = entryRows.getDynamicObjectType();
        DataEntityPropertyCollection properties = entryType.getProperties();
        for (IDataEntityProperty property : properties) {
            props.add(property.getName());
        }
        // key: markbook
        Map<String, Object> markBook_bizFieldMapping = getMarkBook_BizFieldMapping(bookmarks);
        // key: markbook
        Map<String, Object> markBook_keyPointMapping = getMarkBook_KeyPointMapping(bookmarks);
        if (markBook_bizFieldMapping != null) {
            for (Map.Entry<String, Object> mapping : markBook_bizFieldMapping.entrySet()) {
                String markBook = mapping.getKey();
                if (StringUtils.isNotEmpty(markBook) && markBook.startsWith("var_table_")) {
                    boolean replace = false;
                    // Values under var_table_ keys are lists in getMarkBook_BizFieldMapping; null
                    // items are unbound columns and are skipped.
                    List<Map<String, String>> bizFields = (List<Map<String, String>>)mapping.getValue();
                    for (Map<String,String> bizField : bizFields) {
                        if (bizField==null) {
                            continue;
                        }
                        String bizRootField = null;
                        String field = bizField.get("field");
                        if (StringUtils.isNotEmpty(field) && field.contains(".")) {
                            bizRootField = field.split("\\.")[0];
                        } else {
                            bizRootField = field;
                        }

                        if (!StringUtils.isEmpty(bizRootField) && props.contains(bizRootField)) {
                            replace=true;
                            break;
                        }
                    }
                    if (replace) {
                        DynamicObject bill = getModel().getDataEntity(true);
                        String[][] data = getTableRows(markBook_bizFieldMapping, markBook_keyPointMapping, bill, markBook);
                        if (data != null) {
                            // 同一请求内避免重复更新同一表格
                            String requestId = RequestContext.get().getRequestId();
                            // Shares the request-id list with onGetAllBookmarks and
                            // propertyChanged, so a table already written in this request is
                            // skipped and the caller receives only new tables in tableDatas.
                            String tableChangeRequests = this.getView().getPageCache().get(requestId);
                            if (StringUtils.isNotEmpty(tableChangeRequests)) {
                                List<String> reqChangeTables = SerializationUtils.fromJsonString(tableChangeRequests, List.class);
                                if (!reqChangeTables.contains(markBook)) {
                                    // 收集表格重做数据
                                    tableDatas.put(markBook, data);
                                    reqChangeTables.add(markBook);
                                    this.getView().getPageCache().put(requestId, SerializationUtils.toJsonString(reqChangeTables));
                                }
                            } else {
                                // 收集表格重做数据
                                tableDatas.put(markBook, data);
                                this.getView().getPageCache().put(requestId, SerializationUtils.toJsonString(Collections.singletonList(markBook)));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers to custom requests sent through the document service; the "id" key of the returned
     * data selects the handler.
     */
    @Override
    public void onGetCustomParam(WebOfficeCustomEvent event) {
        Map<String, Object> returnData = event.getData();
        String callBackId = (String)returnData.get("id");
        log.info("callBackId:" + callBackId);
        switch (callBackId) {
            case KEY_EXTRACT:
                // 文档内容返回后创建异步提取任务
                String dataJson = (String)returnData.get("data");
                // Answer to sendExtractToWeboffice. A success response leads to an extraction task
                // built from the main attachment's URL, the entity name, the bill's key and its
                // contract type name; if the bill has no main attachment the URL passed is null. A
                // response that is not success shows its msg, and a null response does nothing.
                Map<String, Object> response = (Map<String, Object>)SerializationUtils.fromJsonString(dataJson,
                        Map.class);
                if (response != null) {
                    String resStatus = (String)response.get("status");
                    if ("success".equalsIgnoreCase(resStatus)) {
                        DynamicObject bill = this.getModel().getDataEntity(true);
                        // 获取正文附件信息
                        Map<String, Object> mainFile = getMainFile(bill);
                        // 传入对应的合同类型
                        String conttype = this.getModel().getDataEntity().getString("conttype.name");
                        Map<String, Object> params = new HashMap<>();
                        params.put("conttype", conttype);
                        Map<String, Object> result = ExtractServiceHelper.createExtractTask((String)mainFile.get("url"),bill.getDataEntityType().getName(),bill.getPkValue(),params);
                        if ("success".equalsIgnoreCase((String)result.get("status"))) {
                            String taskId = (String)result.get("data");
                            // The stored task id and type are what afterDoOperation checks to
                            // block reruns and what onProgress polls; progressBegin starts the bar
                            // that drives that polling.
                            getView().getPageCache().put("llmTaskId",taskId);
                            getView().getPageCache().put("llmTaskType",KEY_EXTRACT);
                            progressBegin();

                            // 计算文档字数
                            Map<String, Object> document = (Map<String, Object>)response.get("data");
                            String content = (String)document.get("content");
                            // The word count of the returned content is kept in the app cache
                            // under contractWordCounts_ plus the task id.
                            int allWordCounts = POIServiceHelper.countText(content);
                            MsconAppCacheHelper.put("contractWordCounts_" + taskId,Integer.valueOf(allWordCounts));
                        } else {
                            getView().showTipNotification((String)result.get("msg"));
                        }
                    } else {
                        String msg = (String)response.get("msg");
                        getView().showTipNotification(msg);
                    }
                }
                break;
            // Sent once the document control finishes initializing. openEventListener is removed
            // before use, so each marker acts once: createNewData starts extraction for a
            // non-template contract that asks for extracted fields, or a replace for a template
            // contract; uploadfile starts extraction; changeContractModel starts a replace.
            // Extraction started here carries ignore_confirm, so no confirm box appears.
            case "initFinished":
                IPageCache pageCache = this.getView().getPageCache();
                // 各类单据触发事件实现
                String openEventListener = pageCache.get("openEventListener");
                if (StringUtils.isNotEmpty(openEventListener)) {
                    pageCache.remove("openEventListener");
                    switch (openEventListener) {
                        case "createNewData":
                            // 创建单据，情况
                            ContractCreateData dataInfo = ContractCreateInfoHelper.getInfo(this.getView());
                            if (dataInfo != null) {
                                CreateTypeEnum createType = dataInfo.getCreateType();
                                if (createType != null) {
                                    String type = createType.getType();
                                    // 非模板合同+提取字段
                                    if (type.equals(CreateTypeEnum.CREATE_NONMODELCONT.getType()) && dataInfo.isExtractFiled()) {
                                        OperateOption option = OperateOption.create();
                                        option.setVariableValue(IGNORE_CONFIRM, "true");
                                        this.getView().invokeOperation(KEY_EXTRACT, option);
                                    } else if (type.equals(CreateTypeEnum.CREATE_MODELCONT.getType())) {
                                        this.getView().invokeOperation("replace");
                                    }
                                }
                            }
                            break;
                        case "uploadfile":
                            OperateOption option = OperateOption.create();
                            option.setVariableValue(IGNORE_CONFIRM, "true");
                            this.getView().invokeOperation(KEY_EXTRACT, option);
                            break;
                        case "changeContractModel":
                            this.getView().invokeOperation("replace");
                            break;
                        default:
                            break;
                    }
                }

                // 合同生成
                if ("true".equals(MsconAppCacheHelper.get("con_draw_" + RequestContext.get().getGlobalSessionId(),String.class))) {
                    // The con_draw_ flag is per global session and removed before use, so one
                    // drawn contract triggers one bookmark replace; this calls getAllBookmarks
                    // directly instead of invoking the replace operation.
                    MsconAppCacheHelper.remove("con_draw_" + RequestContext.get().getGlobalSessionId());
                    WebOffice webOffice = getControl(WEBOFFICEAP);
                    webOffice.getAllBookmarks("replace");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取正文地址
     * @param contract 合同
     * @return 地址
     */
    private Map<String, Object> getMainFile(DynamicObject contract) {
        // Returns url, name, uid and type of the first attachment with base data on the first
        // attentry row marked ismain that has one; later attachments are ignored, and with none
        // the map is empty.
        Map<String, Object> attachInfo = new HashMap<>();

        DynamicObjectCollection entryentity = contract.getDynamicObjectCollection("attentry");
        for (DynamicObject entry : entryentity) {
            boolean ismain = entry.getBoolean("ismain");
            if (ismain) {
                DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
                if (attachmentList != null) {
                    for (DynamicObject attach : attachmentList) {
                        DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                        if (fbasedataid != null) {
                            String url = fbasedataid.getString("url");
                            String name = fbasedataid.getString("name");
                            String uid = fbasedataid.getString("uid");
                            String type = fbasedataid.getString("type");
                            attachInfo.put("url",url);
                            attachInfo.put("name",name);
                            attachInfo.put("uid",uid);
                            attachInfo.put("type",type);
                            return attachInfo;
                        }
                    }
                }
            }
        }
        return attachInfo;
    }



    /**
     * 获取表格行
     * @param markBook_bizFieldMapping 绑定的业务字段
     * @param markBook_keyPointMapping 绑定的关键点
     * @param bill 合同对象
     * @param bookmark 书签
     * @return 二维表格行
     */
    private String[][] getTableRows(Map<String, Object> markBook_bizFieldMapping,
                                  Map<String, Object> markBook_keyPointMapping, DynamicObject bill,
                                  String bookmark) {
        // Builds the table for one bookmark: row 0 is the header, a sequence-number label followed
        // by one key-point name per column (a blank name becomes " "), and each following row is
        // one row array returned by BookMarkReplaceHelper.format. Example: 2 columns and 3 entry
        // rows give a 4×3 array. A null format result leaves only the header row; a missing or
        // empty binding list returns null, which every caller treats as no table.
        String[][] data = null;
        List<Map<String,String>> bizFields = (List<Map<String,String>>) markBook_bizFieldMapping.get(bookmark);
        if (bizFields!=null && bizFields.size() > 0) {
            List<String[]> value4Entry = BookMarkReplaceHelper.format(bizFields,bill);
            // Row arrays from format replace the preallocated rows whole, so their width is
            // whatever format returns.
            data = new String[value4Entry==null ? 1 : value4Entry.size() + 1][bizFields.size() + 1];
            // 设置表头
            // {"number":"tim37","name":"签约申报单位"}
            List<Map<String, String>> keyPointInfos = (List<Map<String, String>>)markBook_keyPointMapping.get(bookmark);
            String[] entryTableHead = new String[bizFields.size()+1];
            entryTableHead[0] = ResManager.loadKDString("序号", "EntityTplFormAiPlugin_3",
                    "conc-conbs", new Object[0]);
            // Column i reads keyPointInfos.get(i), relying on the binding list and the key point
            // list having the same order and length.
            for (int i = 0;i<bizFields.size();i++) {
                Map<String, String> keyPointInfo = keyPointInfos.get(i);
                String name = keyPointInfo.get("name");
                entryTableHead[i+1]=StringUtils.isNotEmpty(name) ? name : " ";
            }
            data[0] = entryTableHead;
            if (value4Entry!=null) {
                for (int i = 0; i< value4Entry.size(); i++) {
                    data[i+1]=value4Entry.get(i);
                }
            }
        }
        return data;
    }

    // 无需处理
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {

    }

    // 无需处理
    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {

    }

    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent evt) {
        IPageCache pageCache = getView().getPageCache();
        // Runs only while extractbookmarks holds the pending list written by the keyPointExtract
        // branch. The answered bookmark is removed before its value is checked, so even an empty
        // value counts as an answer; the last answer sets bookMarkExtractStatus to finish and
        // removes the list.
        String extractBookMarks = pageCache.get("extractbookmarks");
        if (StringUtils.isNotEmpty(extractBookMarks)) {
            String bookmark = evt.getBookmark();
            List<String> bookMarks = SerializationUtils.fromJsonString(extractBookMarks, List.class);
            // 一次回调一个书签
            bookMarks.remove(bookmark);
            // 所有书签均已返回，标记提取完成
            if (bookMarks.size()==0) {
                pageCache.put("bookMarkExtractStatus","finish");
                pageCache.remove("extractbookmarks");
            } else {
                pageCache.put("extractbookmarks",SerializationUtils.toJsonString(bookMarks));
            }
            String value = evt.getValue();
            if (StringUtils.isNotEmpty(bookmark) && StringUtils.isNotEmpty(value)) {
                // Table bookmarks are skipped; only a var_text_ bookmark bound to a business field
                // writes its trimmed text into that field.
                value = value.trim();
                if (value.startsWith("${") && value.endsWith("}")) {
                    // 未替换的占位符，不处理
                } else {
                    // 字段行变量处理
                    if (bookmark.startsWith("var_text_")) {
                        Map<String, Object> markBook_bizFieldMapping = getMarkBook_BizFieldMapping(Collections.singletonList(bookmark));
                        // 字段取值操作
                        Map<String, String> bizFieldValueMap = new HashMap<>();
                        String extractFieldsJson = pageCache.get("extractFields");
                        Set<String> extractFields = new HashSet<>();
                        if (StringUtils.isNotEmpty(extractFieldsJson)) {
                            // extractFields gathers, across callbacks, every field filled from the
                            // document on this page.
                            extractFields = SerializationUtils.fromJsonString(extractFieldsJson, Set.class);
                        }

                        if (markBook_bizFieldMapping != null) {
                            Map<String, String> bizFieldInfo = (Map<String, String>)markBook_bizFieldMapping.get(bookmark);
                            if (bizFieldInfo!=null) {
                                String field = bizFieldInfo.get("field");
                                if (StringUtils.isNotEmpty(field)) {
                                    // 记录已提取的字段
                                    extractFields.add(field);
                                    pageCache.put("extractFields",SerializationUtils.toJsonString(extractFields));
                                    bizFieldValueMap.put(field,value);
                                }
                            }
                        }
                        // 将书签文本写入对应字段
                        ordinaryTextInsert(bizFieldValueMap);
                    }
                }
            }
        }
    }

    /**
     * 普通文本插入
     * @param headFieldTextValues
     */
    private void ordinaryTextInsert(Map<String, String> headFieldTextValues) {
        // An empty map returns before stopChange is set. The flag is set and cleared around the
        // writes in try/finally, so a failing setValue still clears it.
        log.info("书签-单头替换："+SerializationUtils.toJsonString(headFieldTextValues));

        if (headFieldTextValues.isEmpty()){
            return;
        }
        IDataModel model = getModel();

        // 写入期间设置 stopChange 标记
        beginExtract();
        try {
            for (Map.Entry<String, String> obj : headFieldTextValues.entrySet()) {
                String key = obj.getKey();
                TextValueHelper.setValue(model, key, obj.getValue());
            }
        } finally {
            endExtract();
        }
    }

    /**
     * beginExtract and endExtract must be paired; in this class only ordinaryTextInsert calls
     * them, closing the pair in finally.
     */
    private void beginExtract(){
        this.getView().getPageCache().put("stopChange", "true");
    }

    private void endExtract(){
        this.getView().getPageCache().remove("stopChange");
    }

    /**
     * Left empty, like the two handlers after it: checkbox lists, field revision checks and open
     * status from the control bring no change to this form.
     */
    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {

    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {

    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {
    }

    /**
     * 持续更新提取结果
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Called on each tick of the running bar. It polls only when llmTaskId is set and
        // llmTaskType is extract; success fills the bill and ends the task, error or terminal ends
        // it with the returned msg, running advances the bar, and any other status changes
        // nothing, so the next tick polls again.
        ProgressBar bar = (ProgressBar)progressEvent.getSource();
        // 不是同一个进度条，不处理
        if (!PROGRESS_BAR.equalsIgnoreCase(bar.getKey())) {
            return;
        }
        String extractTaskId = this.getView().getPageCache().get("llmTaskId");
        String llmTaskType = this.getView().getPageCache().get("llmTaskType");
        if (StringUtils.isNotEmpty(extractTaskId) && KEY_EXTRACT.equalsIgnoreCase(llmTaskType)) {
            Map<String, Object> result = ExtractServiceHelper.queryExtractTask(extractTaskId);
            String status = (String)result.get("status");
            if ("success".equalsIgnoreCase(status)) {
                Map<String, List<String>> multiHeadValueMap = new HashMap<>();
                ExtractResult extractResult = (ExtractResult)result.get("data");
                if (extractResult != null) {
                    Map<String, List<String>> headValues = extractResult.getTextValues();
                    Map<String, List<String>> entryValues = extractResult.getTableValues();

                    Map<String, String> headValueMap = new HashMap<>();
                    // A header field with exactly one value is filled; one with more values goes
                    // to multiHeadValueMap and is reported, not filled; an empty list is ignored.
                    // Entry values are all handed to fillBillEntry.
                    for (Map.Entry<String, List<String>> entry : headValues.entrySet()) {
                        String field = entry.getKey();
                        List<String> values = entry.getValue();
                        // 值不是长度1，异常
                        if (values.size() > 1) {
                            multiHeadValueMap.put(field,values);
                        }
                        if (values.size() == 1) {
                            headValueMap.put(field,values.get(0));
                        }
                    }
                    if (!headValueMap.isEmpty()) {
                        FormValueSetHelper.fillBillHead(headValueMap, this.getView());
                    }
                    FormValueSetHelper.fillBillEntry(entryValues, this.getView());

                    IDataModel model = this.getModel();
                    // 根据录入的主体信息-设置甲乙方 patype、pbtype、pctype、pdtype
                    String patype = (String)model.getValue("patype");
                    String pbtype = (String)model.getValue("pbtype");
                    String pctype = (String)model.getValue("pctype");
                    String pdtype = (String)model.getValue("pdtype");
                    // selfposition follows the first party type equal to bos_org in the order
                    // patype, pbtype, pctype, pdtype; e.g. a patype other than bos_org with a
                    // bos_org pbtype gives B. If none match it is left as is.
                    if ("bos_org".equals(patype)) {
                        model.setValue("selfposition","A");
                    } else if ("bos_org".equals(pbtype)) {
                        model.setValue("selfposition","B");
                    } else if ("bos_org".equals(pctype)) {
                        model.setValue("selfposition","C");
                    } else if ("bos_org".equals(pdtype)) {
                        model.setValue("selfposition","D");
                    }
                }

                // 提取完成 关闭进度条
                progressEnd();
                // Clearing the task keys here lets afterDoOperation accept a new extract and stops
                // this method from polling.
                this.getView().getPageCache().remove("llmTaskId");
                this.getView().getPageCache().remove("llmTaskType");

                // 存在多值字段时提示
                if (multiHeadValueMap.isEmpty()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提取成功。",
                            "EntityTplFormAiPlugin_4", "conc-conbs", new Object[0]));
                } else {
                    // 获取实体配置，然后返回合同要素名称
                    DynamicObject bill = this.getModel().getDataEntity(true);
                    MainEntityType entityType = (MainEntityType)bill.getDynamicObjectType();
                    StringJoiner sj = new StringJoiner("\n");
                    for (Map.Entry<String, List<String>> entry : multiHeadValueMap.entrySet()) {
                        String key = entry.getKey();
                        // Messages name the root field of each multi-valued key by its display
                        // name, so partya.name is reported under partya's display name.
                        String rootField = key.split("\\.")[0];
                        IDataEntityProperty prop = entityType.findProperty(rootField);
                        String localFieldName = prop.getDisplayName().getLocaleValue();
                        List<String> values = entry.getValue();
                        sj.add(String.format(ResManager.loadKDString("检测到合同要素“%1$s”存在多个值 %2$s。",
                                "EntityTplFormAiPlugin_5", "conc-conbs", new Object[0]), localFieldName,
                                SerializationUtils.toJsonString(values)));
                    }
                    this.getView().showErrorNotification(sj.toString());
                }

            } else if ("error".equalsIgnoreCase(status) || "terminal".equalsIgnoreCase(status)) {
                // 提取完成 关闭进度条
                progressEnd();
                this.getView().getPageCache().remove("llmTaskId");
                this.getView().getPageCache().remove("llmTaskType");
                this.getView().showTipNotification((String)result.get("msg"));
            } else if ("running".equalsIgnoreCase(status)){
                // 乱数随机增加
                BigDecimal percent = (BigDecimal)this.getModel().getValue(PERCENT);
                // While below 99 the stored percent rises by a random 0 to 5 and is capped at 99,
                // e.g. 97 plus 4 becomes 99; the bar is set from the value read before the
                // increase, so it shows one tick behind the stored field.
                if (percent.compareTo(new BigDecimal(99)) < 0) {
                    SecureRandom random = new SecureRandom();
                    int i = random.nextInt(6);
                    BigDecimal decimal = percent.add(new BigDecimal(i));
                    if (decimal.compareTo(new BigDecimal(99)) > 0) {
                        decimal = new BigDecimal(99);
                    }
                    this.getModel().setValue(PERCENT,decimal);
                    shieldPercentChange();
                }
                progressEvent.setProgress(percent.intValue());
            }
        }
    }

    /**
     * 进度值变更不计入单据的修改状态
     */
    private void shieldPercentChange(){
        // Clears the changed flag on the extractpercent property, so the progress updates made in
        // onProgress do not count as an edit of the bill.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        IDataEntityProperty property = properties.get("extractpercent");
        dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
    }

    /**
     * 是否正在写入提取值
     * @return
     */
    protected boolean isStopChange() {
        // True while the stopChange flag written by beginExtract is present; a null page cache
        // gives false.
        IPageCache pageCache = getPageCache();
        if (pageCache == null) {
            return false;
        }
        return "true".equals(pageCache.get("stopChange"));
    }

    protected void progressBegin() {
        // Resets and starts the bar, which begins the onProgress ticks, shows the wrapper and the
        // percent field, sets the percent to 0 and switches the tab container to tab_continfo.
        ProgressBar progressbarap = this.getControl(PROGRESS_BAR);
        progressbarap.setPercent(0);
        progressbarap.start();
        this.getView().setVisible(true, PROGRESS_BAR_WRAPPER);
        this.getView().setVisible(true, PERCENT);
        this.getModel().setValue(PERCENT, new BigDecimal(0));
        Tab tabap = this.getControl("tabap");
        tabap.activeTab("tab_continfo");
    }

    protected void progressEnd() {
        // Hides the wrapper, stops the bar so onProgress stops ticking, and sets the percent back
        // to 0; the percent field's visibility is left as is.
        this.getView().setVisible(false, PROGRESS_BAR_WRAPPER);
        ProgressBar progressbarap = this.getControl(PROGRESS_BAR);
        progressbarap.setPercent(0);
        progressbarap.stop();
        this.getModel().setValue(PERCENT, new BigDecimal(0));
    }

    protected void sendExtractToWeboffice() {
        // Asks the control for the document including its content; the answer returns under id
        // extract to onGetCustomParam, whose data map carries the content used for the word count.
        WpsInfoParams wpsInfoParams = new WpsInfoParams();
        wpsInfoParams.setContent(true);
        WebOfficeServiceFactory.getWebOfficervice().getDocumentInfo((WebOffice)this.getControl("webofficeap"), wpsInfoParams, KEY_EXTRACT);
    }

    /**
     * 校验ICAG许可
     */
    protected Boolean checkLicense() {
        // True only when status is exactly Boolean.TRUE; a missing or non-Boolean status counts as
        // unlicensed.
        Map<String/*status*/, Object> checkResult = LicenseHelper.checkICAGLicense();
        if (Boolean.TRUE.equals(checkResult.get("status"))) {
            return true;
        }
        return false;
    }
}
