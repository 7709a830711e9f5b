/*
 * Runs a contract bill form whose main contract document is edited in an embedded WebOffice
 * control. Toolbar save, submit and upload_ operations, the savedocument operation and closing the
 * form are intercepted first. The original action is cancelled, a marker is stored under the
 * page-cache key "upload_key", and the control is asked to save. onGetCustomParam then either
 * reports a failure and clears the marker, or re-invokes the operation, while afterUpload writes
 * the saved temp file into the main attachment row. Changing contract type, generation form or
 * standard template may clear the main contract after a Yes/No confirm, and contract form "C"
 * turns off the document features throughout.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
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
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.WebOfficeAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.business.helper.ContractCreateInfoHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.FilePathTransforHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.ModelContractHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.helper.ReviewTaskHelper;
import kd.conc.conbs.business.helper.TempFileStorageHelper;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.conbs.common.enums.CreateTypeEnum;
import kd.conc.conbs.common.pojo.ContractCreateData;

/**
 * 合同文书表单插件
 */
public class EntityTplFormOfficePlugin extends AbstractConBillPlugIn implements UploadListener, WebOfficeDataListener {
	/**
	 * Shared logger that traces the upload_key marker and each save and open step.
	 */
	private static final Log log = LogFactory.getLog(EntityTplFormOfficePlugin.class);

	/**
	 * Key of the WebOffice control. afterUpload also compares the upload callback key with it, so
	 * only uploads from this control are processed.
	 */
	private static final String WEBOFFICE = "webofficeap";
	/**
	 * Name of the delayed client callback that afterBindData schedules when no main attachment is
	 * found yet. clientCallBack then tries again to open or create the document.
	 */
	private static final String LOAD_WEB_OFFICE = "loadweboffice";
	/**
	 * Callback id of the overwrite confirm shown before uploading over an existing main contract.
	 * confirmCallBack opens the upload dialog only when the answer is Yes.
	 */
	private static final String UPLOADFILE = "uploadFile";
	/**
	 * Option variable set to "true" on every operation that onGetCustomParam re-invokes after the
	 * document has been saved.
	 */
	private static final String IGNORE_CONFIRM = "ignore_confirm";

	/**
	 * While true, showRemoveMainContractConfirm may ask before a field change clears the main
	 * contract. confirmCallBack sets it to false after a Yes answer, and nothing in this class
	 * sets it back to true, so later changes on the same form apply without asking.
	 */
	private boolean isShowMainContractConfirm = true;
	/**
	 * Set to true when the plugin writes an old value back, either after a No answer or when the
	 * contract type is cleared. The conttype, contform and modelcontract cases of propertyChanged
	 * then return before doing anything. No method here resets it to false.
	 */
	private boolean isStopChange = false;

	/**
	 * Characters removed from the bill name before it becomes a .docx file name. The dot is in the
	 * list, so a bill name "Lease v1.2" gives "Lease v12.docx".
	 */
	private static final String[] FILE_NAME_EXCLUDE = {"`", "^", "*", "·", ",", ".", "/", "\\", "|", "。"};

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// When the "displaymode" parameter is missing or equals "A", the form opens as a modal
		// dialog. Any other value keeps the configured open style.
		String displayMode = (String) ParamSettingsInfoHelper.getDefineParameter("displaymode");
		if (displayMode == null || "A".equals(displayMode)) {
			e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The toolbar click listener, together with the upload and data listeners added to the
		// control, routes beforeItemClick, afterUpload, onGetCustomParam and onSendOpenStatus to
		// this plugin.
		this.addItemClickListeners(new String[]{"tbmain"});
		WebOffice webOffice = this.getControl(WEBOFFICE);
		webOffice.addUploadListener(this);
		webOffice.addDataListener(this);
	}

	/**
	 * 新建数据后的处理事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Imported bills skip all of the initialisation below.
		if (isImport()) {
			return;
		}
		ContractCreateData dataInfo = ContractCreateInfoHelper.getInfo(this.getView());
		// Initialisation runs only when creation data is present and the "isreenlock" page-cache
		// value equals "false", ignoring case. A missing value skips the whole block.
		String isReentry = getView().getPageCache().get("isreenlock");
		boolean isHasOffice = false;
		CreateTypeEnum createTypeEnum = CreateTypeEnum.CREATE_MODELCONT;
		// The field order matters. conttype is set first because the stage types, sign model and
		// ispreview are all derived from it, and org is set before initSettleOrg, which reads it.
		// Long.valueOf throws when the organisation or type string is null or not numeric.
		if (null != dataInfo && "false".equalsIgnoreCase(isReentry)) {
			isHasOffice = true;
			IDataModel model = this.getModel();
			//合同组织
			String org = dataInfo.getOrgFiled();
			//合同类型
			String type = dataInfo.getTypeFiled();
			//合同模板ID
			String modelcontract = dataInfo.getModelContFiled();
			// Remembered so that initContFormDef can map the creation type to the contract form
			// further down.
			createTypeEnum = dataInfo.getCreateType();
			model.setValue("conttype", Long.valueOf(type));
			//合同阶段类型
			ConEntityTplHelper.updatePerformStageType((DynamicObject) model.getValue("conttype"), model, false);
			//合同所属组织
			model.setValue("org", Long.valueOf(org));
			// 初始化签约主体
			initSettleOrg();
			// 下拉获取合同签订模式
			String signModel = ContractTypeHelper.getSignModel((DynamicObject) model.getValue("conttype"));
			if (StringUtils.isNotEmpty(signModel)) {
				this.getModel().setValue("signmodel", signModel);
			}
			//标准模板
			if (modelcontract != null) {
				model.setValue("modelcontract", Long.valueOf(modelcontract));
			}
			//是否进行合同预审，根据合同类型来进行展示
			this.initIsReview();
			//设置合同生成方式
			this.initContFormDef(createTypeEnum);
			//附件赋值给附件面板
			String attachKey = "attachment";
			//附件panel中文件信息
			List<Map<String, Object>> attaPanelFileList = dataInfo.getAttachmentList();
			//有附件
			if (null != attaPanelFileList && attaPanelFileList.size() > 0) {
				String sourceUrl = null;
				String sourceName = null;
				// Each panel file gets a new uid and is tied to this entity and bill id. The
				// original uid is read before it is replaced, because a template source URL is
				// built from it when a file has no relativeUrl. sourceUrl and sourceName end up
				// coming from the last file in the list.
				for (Map<String, Object> attach : attaPanelFileList) {
					Object uid = attach.get("uid");
					attach.put("uid", AttachmentServiceHelper.generateUid());
					attach.put("entityNum", this.getView().getEntityId());
					attach.put("billPkId", String.valueOf(model.getValue("id")));
					Object relativeUrl = attach.get("relativeUrl");
					sourceName = (String) attach.get("name");
					if (null != relativeUrl) {
						sourceUrl = (String) relativeUrl;
					} else {
						if (modelcontract != null) {
							String formId = "mscon_modelcontract";
							sourceUrl = FilePathTransforHelper.UrlEncodeByUid(formId, uid, "modelattachment");
						}
					}
				}
				//根据标准模板创建
				if (sourceUrl != null) {
					TempFileStorageHelper.saveAttachPanelToTempAttachField(model.getDataEntity(true), sourceUrl, sourceName, getFileName(), this.getView());
				} else {
					// 绑定数据到云附件
					List<DynamicObject> saveAttachments2 = AttachmentFieldServiceHelper.saveAttachments(this.getView().getEntityId(),
							this.getView().getPageId(),
							attaPanelFileList
					);
					DynamicObject data = model.getDataEntity();
					// 将云附件关联到单据字段
					bindDataToAttachEntry(data, attachKey, saveAttachments2);
				}
				this.getView().invokeOperation("saveop");
			}

		}

	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Runs after the parent's handling so that the new row receives a performance stage type
		// derived from the current model.
		ConEntityTplHelper.updatePerformStageType(this.getModel(), e);
	}

	/**
	 * 根据合同类型初始化是否预审标识
	 */
	private void initIsReview() {
		IDataModel model = getModel();
		DynamicObject conType = (DynamicObject) model.getValue("conttype");
		// Delegates so that this path and the contract-form switches both take ispreview from the
		// same rule.
		updateIsReview(conType);
	}

	/**
	 * 根据指定合同类型，更新是否预审字段，不修改其他字段的值
	 *
	 * @param conType
	 */
	private void updateIsReview(DynamicObject conType) {
		// Without a contract type, ispreview becomes false. Otherwise it copies the type's
		// "contreview" flag.
		Boolean isReview = Boolean.FALSE;
		if (conType != null) {
			isReview = conType.getBoolean("contreview");
		}
		this.getModel().setValue("ispreview", isReview);
	}

	/**
	 * 数据绑定后的处理事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		//加载offices控件，无附件时使用callback触发weboffice打开动作
		updateButtonVisible();
		// Turns off the control's "no change" tip, so a save without edits does not show a
		// message.
		WebOfficeServiceFactory.getWebOfficervice().setShowNoChangeTip((WebOffice) this.getControl(WEBOFFICE), false);  //不显示无文档变化的提示
		List<Map<String, Object>> modelAttachments = getAttachments();
		log.info("附件open-afterBindData:" + SerializationUtils.toJsonString(modelAttachments));
		// With at least one main attachment, only the first one is opened. Without any, the open
		// is retried 1000 ms later through the LOAD_WEB_OFFICE client callback.
		if (modelAttachments.size() > 0) {//加载已经上传的模板
			this.open(modelAttachments);
		} else {
			this.getView().addClientCallBack(LOAD_WEB_OFFICE, 1000);
		}
		this.handleIsShowOffice();
		Object contform = this.getModel().getValue("contform");
		DynamicObject conStatus = (DynamicObject) this.getModel().getValue("contstatus");
		// bar_extract is shown only when the contract is neither pre-approval nor cancelled and
		// the form is not "C".
		this.getView().setVisible(!ContractStatus.match(conStatus, ContractStatus.PRE_APPROVAL, ContractStatus.CANCELLED)
				&& !"C".equals(contform), new String[]{"bar_extract"});

		//显示AI智能助手页签
		Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
		// With a valid license, the conversation form opens inside tab "tabpageap1", using the
		// caller's appId or "conbs" when none is given. Without a license, the tab is hidden.
		if (Boolean.TRUE.equals(checkResult.get("status"))) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("gai_gpt_conversation");
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey("tabpageap1");
			parameter.setParentPageId(this.getView().getPageId());
			String appId = this.getView().getFormShowParameter().getAppId();
			if (StringUtils.isNotEmpty(appId)) {
				parameter.setCustomParam("appId", appId);
			} else {
				parameter.setCustomParam("appId", "conbs");
			}
			this.getView().showForm(parameter);
		} else {
			this.getView().setVisible(false, new String[]{"tabpageap1"});
		}
	}

	/**
	 * 设置按钮是否可见
	 */
	private void updateButtonVisible() {
		IFormView view = this.getView();
		Object contform = this.getModel().getValue("contform");
		DynamicObject conStatus = (DynamicObject) this.getModel().getValue("contstatus");
		// Review is offered only on drafting contracts that are not form "C", and file upload only
		// on drafting contracts of form "B".
		view.setVisible(ContractStatus.match(conStatus, ContractStatus.DRAFTING)
				&& !"C".equals(this.getModel().getValue("contform")), new String[]{"bar_review"});
		view.setVisible(ContractStatus.match(conStatus, ContractStatus.DRAFTING)
				&& "B".equals(this.getModel().getValue("contform")), new String[]{"bar_uploadfile"});
		// Check and AI review stay visible in every contract status except pre-approval and
		// cancelled.
		view.setVisible(!ContractStatus.match(conStatus, ContractStatus.PRE_APPROVAL, ContractStatus.CANCELLED), new String[]{"bar_check", "bar_aireview"});
		view.setVisible(!ContractStatus.match(conStatus, ContractStatus.PRE_APPROVAL, ContractStatus.CANCELLED)
				&& !"C".equals(contform), new String[]{"bar_extract"});
		view.setVisible(!"C".equals(contform), new String[]{"bar_showreviewtask"}); //查看预审任务是否显示
		//AI比对按钮是否显示
		view.setVisible(!"C".equals(contform), new String[]{"bar_tda","bar_tdahistory","bar_aicompare"});
		view.setVisible(false, new String[]{"bar_tda"});
	}

	/**
	 * 根据合同创建方式，设置合同生成方式字段的值
	 *
	 * @param createType
	 */
	private void initContFormDef(CreateTypeEnum createType) {
		//阻止contform发生变化
		this.getPageCache().put("stopChange", "true");
		String typeVal = "A";
		// CREATE_MODELCONT gives "A", CREATE_NONMODELCONT gives "B", and CREATE_FORM gives "C" and
		// also turns ispreview off. Any other creation type keeps the default "A".
		switch (createType) {
			case CREATE_MODELCONT:
				typeVal = "A";
				break;
			case CREATE_NONMODELCONT:
				typeVal = "B";
				break;
			case CREATE_FORM:
				typeVal = "C";
				this.getModel().setValue("ispreview", Boolean.valueOf(false));
				break;
			default:
				break;
		}
		this.getModel().setValue("contform", typeVal);
		this.getPageCache().remove("stopChange");
	}

	/**
	 * 根据界面状态变化，修改界面状态
	 */
	private void handleIsShowOffice() {
	    // Nothing changes while initContFormDef holds the stopChange flag.
	    String stopChange = this.getPageCache().get("stopChange");
	    if ("true".equalsIgnoreCase(stopChange)) {
	    	return;
		}
	
		Object contform = this.getModel().getValue("contform");
		SplitContainer splitc = this.getControl("splitcontainerap");
		Map<String, Object> map = new HashMap<>();
		boolean hidePanel = false;
		boolean visible_newreview_extract = true;
		boolean visible_modelcontract_modiflevel_ispreview = true;
		boolean visible_insert_term_tab = true;
		boolean visible_update_table_btn = true;
		// Form "C" hides the left generation panel, the pre-review and extract buttons, the
		// template, level and pre-review fields, the term tab and the table update button. Every
		// other form shows all of them.
		if ("C".equalsIgnoreCase((String) contform)) {
			//隐藏合同生成面板
			hidePanel = true;
			//隐藏工具栏开启预审、合同提取按钮
			visible_newreview_extract = false;
			//隐藏标准模板、修改等级、是否合同预审字段
			visible_modelcontract_modiflevel_ispreview = false;
			//隐藏条款插入、页签
			visible_insert_term_tab = false;
			//隐藏更新表格按钮
			visible_update_table_btn = false;
		}
		this.getView().setVisible(visible_newreview_extract, "bar_newreview", "bar_extract");
		this.getView().setVisible(visible_modelcontract_modiflevel_ispreview, "modelcontract", "modiflevel", "ispreview");
		this.getView().setVisible(visible_insert_term_tab, "tab_conterm");
		this.getView().setVisible(visible_update_table_btn, "updatetablebtn");
		splitc.hidePanel(SplitDirection.left, hidePanel);
		this.getView().updateControlMetadata("tabap", map);
	}

	/**
	 * 将附件的上传人、上传时间及云附件的创建人、创建时间重置为当前用户与当前时间
	 */
	private void reassignUploadInfo(DynamicObject data) {
		// With a null bill nothing happens.
		if (data == null) return;
		Set<Long> set = new HashSet<>();
		DynamicObjectCollection attentry = data.getDynamicObjectCollection("attentry");
		// Rows without attachments are skipped before any stamping. Every other row gets the
		// current user as uploader (unless the user id is 0) and the current time as uploadtime,
		// and its cloud attachment ids are collected.
		for (DynamicObject entry : attentry) {
			DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
			if (attachmentList == null || attachmentList.size() <= 0) continue;
			for (DynamicObject attach : attachmentList) {
				DynamicObject object = attach.getDynamicObject("fbasedataid");
				if (object == null) continue;
				Object pkValue = object.getPkValue();
				set.add((Long) pkValue);
			}
			long currUserId = RequestContext.get().getCurrUserId();
			if (currUserId != 0) {
				DynamicObject uploader = BusinessDataServiceHelper.loadSingle(Long.valueOf(currUserId), "bos_user");
				entry.set("uploader", uploader);
			}
			entry.set("uploadtime", new Date());
		}
		// The collected ids select the bd_attachment records whose creator and create time are
		// then reset.
		QFilter filter = new QFilter("id", "in", set);
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_attachment", "id,creator,createtime", new QFilter[]{filter});
		// 设置为当前用户与当前时间
		DynamicObject[] dynamicObjects = new DynamicObject[map.size()];
		int index = 0;
		if (map != null && map.size() > 0) {
			boolean flag = false;
			for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
				DynamicObject attachment = entry.getValue();
				if (attachment != null) {
					attachment.set("creator", RequestContext.get().getCurrUserId());
					attachment.set("createtime", new Date());
					dynamicObjects[index++] = attachment;
					flag = true;
				}
			}
			// Saving and refreshing attentry happen only when at least one loaded record was
			// stamped.
			if (flag) {
				SaveServiceHelper.save(dynamicObjects);
				this.getView().updateView("attentry");
			}
		}
	}

	/**
	 * 将中间附件表与单据关联
	 */
	private void bindDataToAttachEntry(DynamicObject data, String attachKey, List<DynamicObject> attaList) {
		// Each saved cloud attachment becomes its own new attentry row, marked as main with
		// attachment type "2". The row's seq is always set to 1, and its upload time is the
		// attachment's modifytime.
		DynamicObjectCollection entryColl = data.getDynamicObjectCollection("attentry");
		for (DynamicObject tempAtta : attaList) {
			DynamicObject entry = entryColl.addNew();
			entry.set("seq", 1);
			DynamicObjectCollection attaches = entry.getDynamicObjectCollection(attachKey);
			Object tempAttaRel = tempAtta;
			// The multi-value attachment field holds wrapper objects that point to the
			// bd_attachment record through "fbasedataId".
			DynamicObject tempAttaFieldObj = new DynamicObject(attaches.getDynamicObjectType());
			tempAttaFieldObj.set("fbasedataId", tempAttaRel);
			attaches.add(tempAttaFieldObj);
			entry.set(attachKey, attaches);
			//设置附件类型
			entry.set("atttype", "2");
			//设置附件名称
			entry.set("attachname", tempAtta.get("name"));
			entry.set("ismain", true);
			long currUserId = RequestContext.get().getCurrUserId();
			if (currUserId != 0) {
				DynamicObject uploader = BusinessDataServiceHelper.loadSingle(Long.valueOf(currUserId), "bos_user");
				entry.set("uploader", uploader);
			}
			entry.set("uploadtime", tempAtta.get("modifytime"));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String key = operate.getOperateKey();
		log.info("beforeDoOperation key :{}", key);
		// Operations that are already cancelled are left alone. A delete sets the "close" flag, so
		// beforeClosed then closes without saving the document first.
		if (args.isCancel()) {
			return;
		} else {
			if ("delete".equals(key)) {
				getView().getPageCache().put("close", "true");
			}
		}
		// On the first pass of savedocument, upload_key is not "savedocument". The operation is
		// cancelled, "upload_save" is stored, and the control saves with id "beforeUpload_save",
		// which comes back through onGetCustomParam. The else branch clears the marker and its
		// option variables only when upload_key already holds savedocument. Form "C" is never
		// intercepted.
		if (key.equalsIgnoreCase("savedocument")) {
			Object contform = this.getModel().getValue("contform");
			if (!"C".equals(contform)) {
				//更新文档以及附件关联关系
				String upload_key = getView().getPageCache().get("upload_key");
				if (!key.equalsIgnoreCase(upload_key)) {
					//取消原操作
					args.setCancel(true);
					log.info("put upload_key:upload_save");
					getView().getPageCache().put("upload_key", "upload_save");
					WebOfficeServiceFactory.getWebOfficervice().save((WebOffice) this.getControl(WEBOFFICE), "beforeUpload_save");
				} else {
					log.info("remove upload_key");
					getView().getPageCache().remove("upload_key");
					getView().getPageCache().remove("upload_save_option_variables");
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		//获取按钮编号
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		IDataModel model = this.getModel();
		log.info("afterDoOperation operateKey:{}", operateKey);

		// A successful saveop runs silently, so the many internal saves do not pop up messages.
		if ("saveop".equalsIgnoreCase(operateKey)) {
			boolean success = args.getOperationResult().isSuccess();
			if (success) {
				args.getOperationResult().setShowMessage(false);
			}
		}
		// save is handled whether or not it succeeds. submit and review are handled only on
		// success.
		if ("save".equals(operateKey) || (("submit".equals(operateKey) || "review".equals(operateKey)) && args.getOperationResult().isSuccess())) {
			String billName = getModel().getDataEntity().getLocaleString("billname").getLocaleValue();
			if (StringUtils.isNotEmpty(billName)) {
				for (String car : FILE_NAME_EXCLUDE) {
					if (billName.contains(car)) {
						billName = billName.replace(car, "");
					}
				}
			}
			if (StringUtils.isNotEmpty(billName)) {
				//同步文件名
				String fileName = billName + ".docx";
				Map<String, Object> mainFileInfo = getMainFileInfo(getModel().getDataEntity(true));
				if (mainFileInfo != null && !mainFileInfo.isEmpty()) {
					DynamicObject attachment = (DynamicObject) mainFileInfo.get("attachment");
					if (attachment != null) {
						String oldName = attachment.getString("name");
						if (StringUtils.isNotEmpty(oldName) && !oldName.equals(fileName)) {
							AttachmentFieldServiceHelper.rename(attachment.getString("uid"), fileName, attachment.getPkValue().toString());
							int index = (int) mainFileInfo.getOrDefault("index", 0);
							this.getView().getModel().setValue("attachname", fileName, index);
							this.getView().updateView("attentry", index);
							getView().invokeOperation("saveop");
						}
					}
				}
			}
		}

		// The table refresh and update operations leave the document's read-only state as it is.
		if ("refreshtable".equals(operateKey) || "updatetable".equals(operateKey)) {
			// 仅更新表格刷新表格不应该增加以下逻辑
		} else {
			this.freshDocumentReadOnlyStatus();
		}
		// Button visibility is recomputed after every operation except "refresh".
		if (!"refresh".equals(operateKey)) {
			this.updateButtonVisible();
		}

		// The review start form opens only when the operation succeeded and carried an option.
		// Each custom parameter prefers an option variable and falls back to the model value.
		if ("newreview".equals(operateKey)) {
			if (operationResult == null || !operationResult.isSuccess()) {
				return;
			}

			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setFormId("mscon_reviewtask_start");
			showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
			OperateOption option = ((FormOperate) args.getSource()).getOption();
			if (option == null) {
				return;
			}
			showParameter.setCustomParam("contractno", option.getVariableValue("contractno", (String) model.getValue("billno")));
			showParameter.setCustomParam("contractname", option.getVariableValue("contractname", model.getValue("billname").toString()));
			showParameter.setCustomParam("revieworgid", option.getVariableValue("revieworgid", model.getValue("org_id").toString()));
			showParameter.setCustomParam("reviewsourceentity", option.getVariableValue("reviewsourceentity", model.getDataEntityType().getName()));
			showParameter.setCustomParam("reviewsourceid", option.getVariableValue("reviewsourceid", model.getValue("id").toString()));
			showParameter.setCustomParam("modiflevel", option.getVariableValue("modiflevel", (String) model.getValue("modiflevel")));
			Long reviewSettingsId = getReviewSettingsId();
			if (reviewSettingsId != null) {
				showParameter.setCustomParam("reviewsettings", option.getVariableValue("reviewsettings", reviewSettingsId.toString()));
			}
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The bill is saved before the review form opens. If the save fails, an error is shown
			// and no form is opened.
			OperationResult saveResult = this.getView().invokeOperation("saveop");
			if (saveResult == null || !saveResult.isSuccess()) {
				this.getView().showErrorNotification(ResManager.loadKDString("合同保存失败，请重试。", "EntityTplFormOfficePlugin_0", "conc-conbs"));
				return;
			}
			this.getView().showForm(showParameter);
		} else if ("showreviewtask".equals(operateKey)) {
			if (operationResult == null || !operationResult.isSuccess()) {
				return;
			}
			// When several review tasks exist, the last id in the returned list is the one opened.
			List<Long> reviewTaskIds = ReviewTaskHelper.getReviewTaskIds(model.getDataEntityType().getName(), (Long) model.getDataEntity().getPkValue());
			if (reviewTaskIds.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("未创建预审任务。", "EntityTplFormOfficePlugin_0", "conc-conbs"));
				return;
			}

			Object pkId = reviewTaskIds.get(reviewTaskIds.size() - 1);

			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("mscon_reviewtask_dynamic");
			//合入后台参数
			String displayMode = (String) ParamSettingsInfoHelper.getDefineParameter("displaymode");

			// The same displaymode rule as in preOpenForm: missing or "A" opens a modal, and any
			// other value opens a new main tab.
			if (displayMode == null || "A".equals(displayMode)) {
				parameter.getOpenStyle().setShowType(ShowType.Modal);
			} else {
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			}
			parameter.setStatus(OperationStatus.EDIT);
			parameter.setCustomParam("reviewtaskid", pkId);
			parameter.setCloseCallBack(new CloseCallBack(this, operateKey));
			this.getView().showForm(parameter);
		} else if ("showuploadview".equals(operateKey)) {
			BillShowParameter bsp = (BillShowParameter) getView().getFormShowParameter();
			BillOperationStatus status = bsp.getBillStatus();
			// Uploading needs a saved bill with an organisation and a contract type, checked in
			// that order. If any attentry row is main, the user must confirm the overwrite first,
			// and confirmCallBack then opens the dialog.
			if (status.getValue() == OperationStatus.ADDNEW.getValue()) {
				getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "EntityTplFormOfficePlugin_1", "conc-conbs"));
			} else {
				//组织、合同类型等信息必须有值
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				DynamicObject contType = (DynamicObject) this.getModel().getValue("conttype");
				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "EntityTplFormOfficePlugin_2", "conc-conbs"));
				} else if (contType == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择合同类型。", "EntityTplFormOfficePlugin_3", "conc-conbs"));
				} else {  //存在附件判空
					DynamicObjectCollection attrEntrys = getModel().getDataEntity(true).getDynamicObjectCollection("attentry");
					Boolean hasMainFile = Boolean.FALSE;
					if (attrEntrys != null && !attrEntrys.isEmpty()) {
						for (DynamicObject attrEntry : attrEntrys) {
							boolean isMain = attrEntry.getBoolean("ismain");
							if (isMain) {  // 存在主合同附件
								hasMainFile = Boolean.TRUE;
								break;
							}
						}
					}

					if (hasMainFile) {
						//提示是否要覆盖已上传的附件
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(UPLOADFILE, this);
						Map<Integer, String> btnNameMaps = new HashMap<>();
						btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "EntityTplFormOfficePlugin_4", "conc-conbs"));
						btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续", "EntityTplFormOfficePlugin_5", "conc-conbs"));
						MessageBoxOptions options = MessageBoxOptions.OKCancel;
						String msg = ResManager.loadKDString("上传文件将覆盖已编辑文件，是否继续？", "EntityTplFormOfficePlugin_6", "conc-conbs");
						this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
					} else {
						showUpLoadFile();
					}
				}
			}
		}else if("changecontent".equals(operateKey)){
            //关闭左侧面板
            SplitContainer hidePanel = (SplitContainer) this.getControl("splitcontainerap");
            // Collapses the left split panel so the document gets the full width.
            hidePanel.setCollapse("splitpanelap",true);
        }
	}

	/**
	 * 获取默认预审设置ID
	 */
	private Long getReviewSettingsId() {
		IDataModel model = this.getModel();
		DynamicObject conType = (DynamicObject) model.getValue("conttype");
		DynamicObject dept = (DynamicObject) model.getValue("dept");
		DynamicObject user = (DynamicObject) model.getValue("user");
		// Each of contract type, department and user is passed as its primary key, or as null when
		// the field is empty.
		return ReviewTaskHelper.getDefaultReviewSettingsId(conType == null ? null : (Long) conType.getPkValue(), dept == null ? null : (Long) dept.getPkValue(), user == null ? null : (Long) user.getPkValue());
	}

	/**
	 * 获取复制前主合同附件信息的创建人、创建日期
	 *
	 * @return
	 */
	private Map<String, Object> getCopyVal() {
		// Only the first main row counts. It returns an empty map when that row lacks uploader or
		// upload time, and null when there is no main row. createNewFile uses the result to keep
		// the original creator on a replacement file.
		DynamicObjectCollection attentry = getModel().getDataEntity(true).getDynamicObjectCollection("attentry");
		Iterator<DynamicObject> entryIterator = attentry.iterator();
		while (entryIterator.hasNext()) {
			DynamicObject entry = entryIterator.next();
			boolean isMain = entry.getBoolean("ismain");
			if (isMain) {
				Map<String, Object> map = new HashMap<>(2);
				Object uploader = entry.get("uploader");
				Object uploadtime = entry.get("uploadtime");
				if (uploader != null && uploadtime != null) {
					map.put("uploader", entry.get("uploader"));
					map.put("uploadtime", entry.get("uploadtime"));
				}
				return map;
			}
		}
		return null;
	}


	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		String name = e.getName();
		// A second attempt at opening the main attachment. If there is still none, a blank Word
		// document is opened only when the form is set and is not "C" and the bill is being added
		// or edited. In view status the control stays empty.
		if (LOAD_WEB_OFFICE.equals(name)) {
			//加载已经上传的模板
			List<Map<String, Object>> modelAttachments = this.getAttachments();
			log.info("附件open-clientCallBack:" + SerializationUtils.toJsonString(modelAttachments));
			if (modelAttachments.size() > 0) {
				this.open(modelAttachments);
			} else {
				String contform = (String) getModel().getValue("contform");
				if (StringUtils.isNotEmpty(contform) && !"C".equalsIgnoreCase(contform)) {
					WebOffice webOffice = this.getControl(WEBOFFICE);
					BillShowParameter bsp = (BillShowParameter) getView().getFormShowParameter();
					int showMode = bsp.getBillStatus().getValue();
					if (BillOperationStatus.ADDNEW.getValue() == showMode || BillOperationStatus.EDIT.getValue() == showMode) {
						webOffice.openNew(WebOfficeFileType.word);
						webOffice.sendOpenStatus();
					}
				}
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Runs first, so that attachments of a new, never-saved bill are removed whatever happens
		// below.
		this.handleNoSaveTemp();
		BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
		String close = this.getView().getPageCache().get("close");
		DynamicObject contstatus = (DynamicObject) this.getModel().getValue("contstatus");
		// A cancelled contract closes at once after refreshing the parent view.
		if (contstatus != null) {
			Object pkValue = contstatus.getPkValue();
			if (((Long) pkValue).compareTo(ContractStatus.CANCELLED.getId()) == 0) {
				updateWps();
				return;
			}
		}
		Object contform = this.getModel().getValue("contform");
		// An editable (status "A") non-"C" bill that is neither viewed nor new, and that has no
		// "close" flag, cancels the close. It saves the document with id "beforeUpload_close", and
		// onGetCustomParam later invokes the "close" operation. The flag stays "true" even if that
		// save reports a failure, so the next close attempt is not intercepted.
		if (!"C".equals(contform) && "A".equals(this.getModel().getValue("billstatus"))
				&& status.getValue() != OperationStatus.VIEW.getValue()
				&& status.getValue() != OperationStatus.ADDNEW.getValue()
				&& StringUtils.isEmpty(close)) {
			e.setCancel(true);
			log.info("put upload_key:upload_close");
			getView().getPageCache().put("upload_key", "upload_close");
			getView().getPageCache().put("close", "true");
			WebOfficeServiceFactory.getWebOfficervice().save((WebOffice) this.getControl(WEBOFFICE), "beforeUpload_close");
		} else {
			updateWps();
			getView().getPageCache().remove("close");
		}
	}

	private List<Object> getBaseDataIdList() {
		// Collects the primary keys of every cloud attachment held in main attentry rows, skipping
		// null entries.
		DynamicObjectCollection attentry = getModel().getDataEntity(true).getDynamicObjectCollection("attentry");
		List<Object> fBaseDataIdList = new ArrayList<>();
		Iterator<DynamicObject> entryIterator = attentry.iterator();
		while (entryIterator.hasNext()) {
			DynamicObject entry = entryIterator.next();
			boolean isMain = entry.getBoolean("ismain");
			if (isMain) {//是否主合同及附件
				DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
				if (attachmentList != null && attachmentList.size() > 0) {
					for (DynamicObject attach : attachmentList) {
						if (attach != null) {
							DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
							if (fbasedataid != null) fBaseDataIdList.add(fbasedataid.getPkValue());
						}
					}
				}
			}
		}
		return fBaseDataIdList;
	}

	private void handleNoSaveTemp() {
		BillOperationStatus status = ((BillShowParameter) getView().getFormShowParameter()).getBillStatus();
		DynamicObject entity = getModel().getDataEntity();
		Object pkValue = entity.getPkValue();
		// Only for a new bill that already has a primary key are the main-row attachments deleted
		// from the attachment field's table.
		if (status.getValue() == OperationStatus.ADDNEW.getValue()) {
			if (pkValue != null) {//未保存就关闭
				AttachmentEdit attachmentEdit = getControl("attachment");
				String tableName = attachmentEdit.getTableName();
				String formId = getModel().getDataEntityType().getName();
				List<Object> fBaseDataIdList = getBaseDataIdList();
				if (fBaseDataIdList.size() > 0)
					AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds(formId, tableName, fBaseDataIdList.toArray(), pkValue);
			}
		}
	}

	/**
	 * 更新父窗体数据
	 */
	private void updateWps() {
		// 获取展示参数对象
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 获取父页面ID
		String pageId = formShowParameter.getParentPageId();
		// 获取父容器视图对象
		IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
		// 父容器视图对象是否为空
		if (parentView != null) {
			// 获取父页面展示参数
			String parentFormId = parentView.getFormShowParameter().getShowParameter().getFormId();
			// Only the modal display mode ("A" or missing) refreshes anything. When the parent is
			// the lookup tracker, the grandparent is refreshed instead, and only if that form
			// contains a WebOffice control.
			if (StringUtils.isNotEmpty(parentFormId)) {
				//合入后台参数
				String displayMode = (String) ParamSettingsInfoHelper.getDefineParameter("displaymode");

				if (displayMode == null || "A".equals(displayMode)) {
					if ("botp_lookuptracker".equalsIgnoreCase(parentFormId)) {
						String grandParentFormId = parentView.getFormShowParameter().getParentFormId();
						if (hasWebOfficeAp(grandParentFormId)) {
							// 获取父级视图对象
							IFormView grandParentView = parentView.getParentView();
							if (grandParentView != null) {
								grandParentView.updateView();
								this.getView().sendFormAction(grandParentView);
							}
						}
					} else {
						if (hasWebOfficeAp(parentFormId)) {
							parentView.updateView();
							this.getView().sendFormAction(parentView);
						}
					}
				}
			}
		}
	}

	/**
	 * 判断窗体是否存在WebOffice控件
	 *
	 * @param parentFormId
	 * @return
	 */
	private boolean hasWebOfficeAp(String parentFormId) {
		// The form number is resolved to a metadata id, the runtime form metadata is read, and its
		// items are scanned for a WebOffice control. An empty number or an unknown form gives
		// false.
		if (StringUtils.isNotEmpty(parentFormId)) {
			// 获取元数据
			String parentFormNumber = MetadataDao.getIdByNumber(parentFormId, MetaCategory.Form);
			if (StringUtils.isNotEmpty(parentFormNumber)) {
				FormMetadata parentFormMeta = (FormMetadata) MetadataDao.readRuntimeMeta(parentFormNumber, MetaCategory.Form);
				// 获取控件集合
				List<ControlAp<?>> items = parentFormMeta.getItems();
				for (ControlAp<?> item : items) {
					if (item instanceof WebOfficeAp) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		String customValue = evt.getCustomVaule();

		// The "callback_" ids come from showRemoveMainContractConfirm. Yes turns off further
		// confirms and applies the change. No sets isStopChange and writes back the old value
		// carried in customValue.
		switch (callBackId) {
			case UPLOADFILE:
				if (MessageBoxResult.Yes.equals(result)) {
					showUpLoadFile();
				}
				break;
			case "callback_conttype":
				if (MessageBoxResult.Yes.equals(result)) {
					isShowMainContractConfirm = false;
					changeConType((DynamicObject) this.getModel().getValue("conttype"));
				} else {
					isStopChange = true;
					// An empty customValue restores null. Otherwise the string is parsed as a
					// primary key, and a non-numeric value makes parseLong throw.
					getModel().setValue("conttype", StringUtils.isEmpty(customValue) ? null : Long.valueOf(Long.parseLong(customValue)));
				}
				break;
			case "callback_contform":
				if (MessageBoxResult.Yes.equals(result)) {
					this.isShowMainContractConfirm = false;
					changeContForm(customValue, (String) this.getModel().getValue("contform"));
				} else {
					this.isStopChange = true;
					getModel().setValue("contform", customValue);
				}
				break;
			case "callback_modelcontract":
				if (MessageBoxResult.Yes.equals(result)) {
					isShowMainContractConfirm = false;
					changeModelContract((DynamicObject) this.getModel().getValue("modelcontract"));
				} else {
					isStopChange = true;
					getModel().setValue("modelcontract", StringUtils.isEmpty(customValue) ? null : Long.valueOf(Long.parseLong(customValue)));
				}
				break;
			default:
				break;
		}
	}

	private void docSave(String name, String id) {
		// Asks the control to save the document under the given name and id.
		WebOffice webOffice = this.getControl(WEBOFFICE);
		webOffice.save(name, id);
	}

	private void open(String url) {
		log.info("打开文件：{地址：" + url);
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		// The "path" query parameter is URL-decoded and then normalised as an attachment path. A
		// decoding or path error shows a tip and opens nothing.
		String relativePath = UrlUtil.getParam(url, "path");
		try {
			relativePath = FilePathUtil.dealPath(URLDecoder.decode(relativePath, "UTF-8"), "attach");
		} catch (Exception e) {
			log.error("文件地址解析异常", e);
			this.getView().showTipNotification(ResManager.loadKDString("文件异常，打开失败。", "EntityTplFormOfficePlugin_7", "conc-conbs"));
			return;
		}
		// The file must exist in the attachment file service. Before it opens, the page id, bill
		// key and form id are cached as JSON under "billInfoForEditAttachment", and the document
		// opens under the current user's name.
		if (StringUtils.isEmpty(url) || StringUtils.isEmpty(relativePath) || !fileService.exists(relativePath)) {
			this.getView().showTipNotification(ResManager.loadKDString("文件异常，打开失败。", "EntityTplFormOfficePlugin_7", "conc-conbs"));
		} else {

			//保存文档后，触发附件加载
			DynamicObject bill = getModel().getDataEntity();
			//触发附件变化监听
			Map<String, Object> customParam = new HashMap<>();
			customParam.put("pageId", this.getView().getPageId());
			customParam.put("pkId", bill.getPkValue());
			customParam.put("formId", bill.getDataEntityType().getName());
			this.getView().getPageCache().put("billInfoForEditAttachment", SerializationUtils.toJsonString(customParam));
			WebOffice webOffice = this.getControl(WEBOFFICE);
			webOffice.open(url, RequestContext.get().getUserName());
			webOffice.sendOpenStatus();
		}
	}


	private void open(List<Map<String, Object>> modelAttachments) {
		// Only the first attachment is opened, so callers must pass a non-empty list.
		if (modelAttachments != null) {
			Map<String, Object> attachment = modelAttachments.get(0);
			if (attachment != null) {
				String url = (String) attachment.get("url");
				// Maps from getAttachments never carry "tempBotpAttachment", so encoding happens
				// exactly when the URL lacks "download.do". Such a URL is encoded and expanded to
				// a full attachment URL, while "download.do" URLs are used as they are.
				if ((Boolean) attachment.getOrDefault("tempBotpAttachment", false) || !url.contains("download.do")) {
					try {
						url = UrlService.getAttachmentFullUrl(URLEncoder.encode(url, "utf-8"));
					} catch (UnsupportedEncodingException ex) {
						log.error("文件地址解析失败。", ex);
						return;
					}
				}
				this.open(url);
			}
		}
	}

	private String getFileName() {
		DynamicObject bill = this.getModel().getDataEntity();
		IPageCache pageCache = this.getView().getPageCache();

		// A cached "fileName" is returned unchanged, without ".docx". Otherwise the cleaned bill
		// name is used, then the bill number, then the current time in milliseconds. Example: a
		// bill name of just "。" cleans to empty, so a bill with no number gets a name such as
		// "1700000000000.docx".
		String fileName = pageCache.get("fileName");
		if (StringUtils.isEmpty(fileName)) {
			fileName = bill.getLocaleString("billname").getLocaleValue();
			if (StringUtils.isNotEmpty(fileName)) {
				for (String car : FILE_NAME_EXCLUDE) {
					if (fileName.contains(car)) {
						fileName = fileName.replace(car, "");
					}
				}
			}
			if (StringUtils.isEmpty(fileName)) {
				fileName = bill.getString("billno");
				if (StringUtils.isEmpty(fileName)) {
					fileName = String.valueOf(System.currentTimeMillis());
				}
			}
			fileName = fileName + ".docx";
		}
		return fileName;
	}

	/**
	 * 刷新页面状态，判断是否为只读文档
	 **/
	private void freshDocumentReadOnlyStatus() {
		WebOffice webOffice = this.getControl(WEBOFFICE);
		BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
		DynamicObject contStatus = (DynamicObject) this.getModel().getValue("contstatus");
		// The document is editable only when billstatus is "A", the form is not in view status (a
		// null status counts as editable), and the contract is not pre-approval. Everything else
		// opens read-only.
		if ("A".equals(this.getModel().getValue("billstatus"))
				&& (status == null || status.getValue() != OperationStatus.VIEW.getValue())
		) {
			if (contStatus != null) {
				Long contStatusId = (Long) contStatus.getPkValue();
				if (contStatusId.equals(ContractStatus.PRE_APPROVAL.getId())) {
					WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.TRUE);
				} else {
					WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.FALSE);
				}
			} else {
				WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.FALSE);
			}
		} else {
			WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.TRUE);
		}
	}

	/**
	 * 获取合同主附件信息（url,name,uid,type）
	 *
	 * @return
	 */
	private List<Map<String, Object>> getAttachments() {
		// Builds url, name, uid and type maps for every cloud attachment in every main row, in row
		// order. open uses only the first entry.
		List<Map<String, Object>> attachments = new ArrayList<>();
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
							Map<String, Object> attachInfo = new HashMap<>();
							String url = fbasedataid.getString("url");
							String name = fbasedataid.getString("name");
							String uid = fbasedataid.getString("uid");
							String type = fbasedataid.getString("type");
							attachInfo.put("url", url);
							attachInfo.put("name", name);
							attachInfo.put("uid", uid);
							attachInfo.put("type", type);
							attachments.add(attachInfo);
						}
					}
				}
			}
		}
		return attachments;
	}

    /**
     * 附件保存更新文档以及附件
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        log.info("afterUpload callbackKey:{}", callbackKey);
        // Only uploads from the WebOffice control are handled. Only the first returned URL is
        // used, and only when the bill exists in the database. The temporary file must still be
        // in the temp file cache, or an error is shown.
        if (WEBOFFICE.equals(callbackKey)) {
            Object pkValue = bill.getPkValue();
            // A null or 0 primary key gets a fresh global id, and the bill is saved under it
            // before the file is stored.
            if (pkValue == null || (long) pkValue == 0) {
                //先生成ID
                model.setValue("id",DB.genGlobalLongId());
                // The key is read again after setting the new id, so the existence check and the
                // load use the generated value.
                pkValue = bill.getPkValue();
                getView().invokeOperation("saveop");
            }
            log.info("文件保存:" + SerializationUtils.toJsonString(evt.getUrls()));
            // If the bill still is not in the database, for example because saveop failed, the
            // upload is ignored without any message.
            if (QueryServiceHelper.exists(bill.getDynamicObjectType().getName(), pkValue)) {
                // The freshly loaded contract supplies the form and key for file storage, while
                // the in-memory bill is what the main row is looked up in.
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(pkValue, bill.getDynamicObjectType());
                if(contract!=null) {
                    Object[] urls = evt.getUrls();
                    if (urls.length > 0) {//按照单例处理
                        Map<String, Object> file = (Map) urls[0];
                        String tempUrl = (String) file.get("url");
                        String fileName = (String) file.get("name");
                        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        try {
                            if (cache.exists(tempUrl)) {
                                Map<String, Object> mainFileInfo = getMainFileInfo(bill);
                                DynamicObject attachment = (DynamicObject) mainFileInfo.get("attachment");
                                String upload_key = this.getView().getPageCache().get("upload_key");
                                log.info("upload_key:" + upload_key);
                                // With an existing main attachment, the file is overwritten in
                                // place. The follow-up event name reuses the marker's suffix, so
                                // "upload_save" raises "afterUpload_save".
                                if(attachment!=null) {
                                    //已经有主合同
                                    updateAttachment(tempUrl, attachment);
                                    if (StringUtils.isNotEmpty(upload_key)) {
                                        String operate = upload_key.substring(upload_key.indexOf("_") + 1);
                                        WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent((WebOffice) this.getControl(WEBOFFICE), "afterUpload_" + operate);
                                    }
                                    this.getView().invokeOperation("updateattachmentfinish");
                                } else {
                                    // getMainFileInfo gives an index only when a main row exists,
                                    // so without one a new attentry row is created to hold the
                                    // file.
                                    Integer rowIndex = (Integer) mainFileInfo.get("index");
                                    if (rowIndex == null || rowIndex < 0) {
                                        //创建主合同条目行
                                        rowIndex = model.createNewEntryRow("attentry");
                                    }
                                    String billName = getModel().getDataEntity().getLocaleString("billname").getLocaleValue();
                                    if(StringUtils.isNotEmpty(billName)){
                                        for(String car : FILE_NAME_EXCLUDE){
                                            if(billName.contains(car)){
                                                billName = billName.replace(car,"");
                                            }
                                        }
                                    }
                                    if(StringUtils.isNotEmpty(billName)) {
                                        // The cleaned bill name replaces the uploaded file's name.
                                        // Without a usable bill name, the uploaded name is kept.
                                        fileName = billName + ".docx";
                                    }
                                    attachment = createNewFile(contract, tempUrl, fileName);
                                    if (attachment != null) {
                                        setAttachment(rowIndex, attachment);
                                        getView().updateView("attentry");
                                        getView().invokeOperation("saveop");

                                        if (StringUtils.isNotEmpty(upload_key)) {
                                            String operate = upload_key.substring(upload_key.indexOf("_") + 1);
                                            WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent((WebOffice) this.getControl(WEBOFFICE), "afterUpload_" + operate);
                                        }
                                        getView().invokeOperation("updateattachmentfinish");
                                    } else {
                                        getView().showErrorNotification(ResManager.loadKDString("文件保存失败。", "EntityTplFormOfficePlugin_8", "conc-conbs"));
                                    }
                                }
                            } else {
                                log.error("文件保存失败。");
                                this.getView().showErrorNotification(ResManager.loadKDString("文件保存失败。", "EntityTplFormOfficePlugin_8", "conc-conbs"));
                            }
                        } catch (Exception e) {
                            log.error("文件保存失败。", e);
                            this.getView().showErrorNotification(ResManager.loadKDString("文件保存失败。", "EntityTplFormOfficePlugin_8", "conc-conbs"));
                        }
                    }
                }
            }
        }
    }

	/**
	 * 监听字段变化事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (isStopChange()) {
			return;
		}

		String entityNumber = getModel().getDataEntityType().getName();
		IDataEntityProperty property = e.getProperty();

		// Only the first entry of the change set is looked at.
		ChangeData changeData = e.getChangeSet()[0];
		Object oldValue = changeData.getOldValue();
		Object newValue = changeData.getNewValue();
		String name = property.getName();
		switch (name) {
			case "conttype":
				if (isStopChange) {
					return;
				}
				// Clearing the contract type is refused. A tip names the field, and the old value
				// is written back with isStopChange set, so the write-back is not processed again.
				if (newValue == null) {
					isStopChange = true;

					this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”不能为空。", "EntityTplFormOfficePlugin_9", "conc-conbs"),
							getModel().getProperty(name).getDisplayName().getLocaleValue()));

					getModel().setValue("conttype", oldValue);
					return;
				}
				// When a confirm is shown the change is held back. The field already holds the new
				// value, and confirmCallBack either applies the change or writes back the old
				// value.
				if (this.showRemoveMainContractConfirm(name, oldValue, newValue)) {
					return;
				}
				this.changeConType((DynamicObject) newValue);
				break;
			case "contform":
				if (isStopChange) {
					return;
				}
				if (this.showRemoveMainContractConfirm(name, oldValue, newValue)) {
					return;
				}
				this.changeContForm((String) oldValue, (String) newValue);
				break;
			case "modelcontract":
				if (isStopChange) {
					return;
				}
				if (this.showRemoveMainContractConfirm(name, oldValue, newValue)) {
					return;
				}
				this.changeModelContract((DynamicObject) newValue);
				break;
			default:
				break;
		}
	}

	/**
	 * 切换合同类型、合同生成方式、标准合同时弹出框确认主合同构成
	 *
	 * @param name
	 * @param oldValue
	 * @param newValue
	 * @return
	 */
	private boolean showRemoveMainContractConfirm(String name, Object oldValue, Object newValue) {
		// No confirm is shown after a Yes answer earlier in the session, or when no main contract
		// attachment exists.
		if (!isShowMainContractConfirm) {
			return false;
		}
		DynamicObjectCollection mainAttachmentList = ConEntityTplHelper.getMainContractAttachmentCollection(this.getModel().getDataEntity(true));
		if (mainAttachmentList == null || mainAttachmentList.isEmpty()) {
			return false;
		}

		boolean isShow = false;
		// Changing the generation form asks when a standard template is set or the new form is
		// "C". Changing the contract type asks only when a template is set. Changing the template
		// always asks.
		if ("contform".equals(name)) {
			if (this.getModel().getValue("modelcontract") != null ||
					"C".equals(newValue)) {
				isShow = true;
			}
		} else if ("conttype".equals(name)) {
			if (this.getModel().getValue("modelcontract") != null) {
				isShow = true;
			}
		} else if ("modelcontract".equals(name)) {
			isShow = true;
		}
		if (isShow) {
			String fieldName = getModel().getProperty(name).getDisplayName().getLocaleValue();
			String msg = String.format(ResManager.loadKDString("切换“%s”，将清除主合同，是否确认切换？", "EntityTplFormOfficePlugin_10", "conc-conbs"), fieldName);
			// The callback id "callback_" plus the field name matches the cases in
			// confirmCallBack.
			ConfirmCallBackListener callBack = new ConfirmCallBackListener("callback_" + name, "");
			// The old value travels as the confirm's custom value: a base-data object as its
			// primary-key string, a String as it is, and anything else as "".
			if (oldValue instanceof DynamicObject) {
				oldValue = ((DynamicObject) oldValue).getPkValue().toString();
			} else if (!(oldValue instanceof String)) {
				oldValue = "";
			}
			this.getView().showConfirm(msg, null, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null, (String) oldValue);
		}
		return isShow;
	}

	/**
	 * 切换合同生成方式
	 *
	 * @param oldValue
	 * @param newValue
	 */
	private void changeContForm(String oldValue, String newValue) {
		// A null form is ignored, and no layout or button refresh happens.
		if (newValue == null) {
			return;
		}
		IDataModel model = this.getModel();
		// "A" keeps the template, while "B" also clears it. Both re-derive ispreview, and when
		// leaving "C" they recompute the main row and reopen the document. "C" clears the
		// template, level and pre-review and removes the main contract row.
		switch (newValue) {
			case "A":
				model.setValue("modiflevel", null);
				updateIsReview((DynamicObject) model.getValue("conttype"));

				if ("C".equals(oldValue)) { // 从非文档生成过来的，需计算主合同行索引
					ConEntityTplHelper.computeMainContractAttachmentRow(model.getDataEntity(true));
					this.getView().updateView("attentry");
					this.openMainContract();
				}
				break;
			case "B":
				model.setValue("modelcontract", null);
				model.setValue("modiflevel", null);
				updateIsReview((DynamicObject) model.getValue("conttype"));
				if ("C".equals(oldValue)) { // 从非文档生成过来的，需计算主合同行索引
					ConEntityTplHelper.computeMainContractAttachmentRow(model.getDataEntity(true));
					this.getView().updateView("attentry");
					this.openMainContract();
				}
				break;
			case "C":
				model.setValue("modelcontract", null);
				model.setValue("modiflevel", null);
				model.setValue("ispreview", false);
				this.removeMainContractRow(); // 清除主合同
				break;
			default:
				break;
		}
		this.handleIsShowOffice();
		this.updateButtonVisible();
	}

	/**
	 * 合同模板选择时变更主文件
	 *
	 * @param newValue
	 */
	private void changeModelContract(DynamicObject newValue) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// The modification level is always cleared. A null template, or one with no contract info,
		// empties the main row's attachment cell. getMainContractAttachmentIndex returns -1 when
		// there is no main row, and then nothing is cleared.
		model.setValue("modiflevel", null);
		DynamicObject entity = model.getDataEntity(true);
		if (newValue == null) {
			// 将主合同清除
			int removeIndex = ConEntityTplHelper.getMainContractAttachmentIndex(entity);
			if (removeIndex != -1) {
				model.setValue("attachment", null, removeIndex);
			}
		} else {
			Map<String, Object> modelContractInfo = ModelContractHelper.getModelContractInfo((Long) newValue.getPkValue());
			if (modelContractInfo == null) {
				int removeIndex = ConEntityTplHelper.getMainContractAttachmentIndex(entity);
				if (removeIndex != -1) {
					model.setValue("attachment", null, removeIndex);
				}
			} else {
				// 设置主合同
				modelContractInfo.put("name", this.getFileName());
				ConEntityTplHelper.replaceMainContract(entity, modelContractInfo, view.getPageId());
				this.getView().updateView("attentry");
				this.getView().invokeOperation("saveop");

				getView().getPageCache().put("openEventListener", "changeContractModel"); // 文件打开时监听器名称
			}
		}
		// For every form except "C" the document is reopened, so the editor shows the new template
		// or a blank document.
		if (!"C".equals(model.getValue("contform"))) {
			this.openMainContract();
		}
	}

	/**
	 * 打开主合同
	 */
	private void openMainContract() {
		// Without a main attachment URL, a blank Word document opens instead.
		String url = ConEntityTplHelper.getMainAttachmentUrl(this.getModel().getEntryEntity("attentry"));
		if (url == null) {
			WebOffice webOffice = this.getControl(WEBOFFICE);
			webOffice.openNew(WebOfficeFileType.word);
			webOffice.sendOpenStatus();
		} else {
			this.open(url);
		}
	}

	/**
	 * 切换合同类型，推导支付方向，变更甲乙丙丁、阶段类型
	 */
	private void changeConType(DynamicObject newValue) {
		IDataModel model = this.getModel();
		// A new type always clears the template. Each of the four parties whose type fails the
		// type's pay direction is cleared together with its type, and the stage types are
		// recomputed. A null type clears only the template and level.
		if (newValue != null) {
			model.setValue("modelcontract", null);
			String payDirect = ContractTypeHelper.getPayDirect(newValue);
			if (ConEntityTplHelper.isErrorPayDirectWithMainPartType(payDirect, (String) model.getValue("patype"))) { // 甲方类型与支付方向不符
				model.setValue("parta", null);
				model.setValue("patype", null);
			}
			if (ConEntityTplHelper.isErrorPayDirectWithMainPartType(payDirect, (String) model.getValue("pbtype"))) { // 乙方类型与支付方向不符
				model.setValue("partb", null);
				model.setValue("pbtype", null);
			}
			if (ConEntityTplHelper.isErrorPayDirectWithMainPartType(payDirect, (String) model.getValue("pctype"))) { // 丙方类型与支付方向不符
				model.setValue("partc", null);
				model.setValue("pctype", null);
			}
			if (ConEntityTplHelper.isErrorPayDirectWithMainPartType(payDirect, (String) model.getValue("pdtype"))) { // 丁方类型与支付方向不符
				model.setValue("partd", null);
				model.setValue("pdtype", null);
			}

			ConEntityTplHelper.updatePerformStageType(newValue, model, true);
		} else {
			model.setValue("modelcontract", null);
			model.setValue("modiflevel", null);
		}
	}

	/**
	 * 将主合同附件清除
	 */
	private void removeMainContractRow() {
		// The entry cache is replaced with the list that has the main row removed, so the model
		// and the grid stay in step.
		this.getModel().updateEntryCache(ConEntityTplHelper.removeMainContractRow(this.getModel().getEntryEntity("attentry")));
		this.getView().updateView("attentry");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		log.info("beforeItemClick:{}", key);
		// 点击变更申请按钮
		if ("bar_bizchangeresume".equals(key)) {
			// 获取来源单据
			long srcbillid = (long) this.getModel().getValue("id");
			// 查询对应变更申请单
			QFilter qFilter = new QFilter("srcbillid", "=", srcbillid);
			QFilter qFilter2 = new QFilter("currentchangenumber", "!=", 0);
			DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("msbd_changeresume", new QFilter[]{qFilter, qFilter2});
			// 存在变更申请单
			if (changerecord != null) {
				// 直接弹出变更申请单表单
				evt.setCancel(true);
				FormShowParameter changeResume = new FormShowParameter();
				changeResume.setFormId("msbd_changeresumeform");
				changeResume.getOpenStyle().setShowType(ShowType.Modal);
				changeResume.setStatus(OperationStatus.VIEW);
				changeResume.setCustomParam("srcbillid", srcbillid);
				changeResume.setCustomParam("srcbillno", this.getModel().getValue("billno"));
				changeResume.setCloseCallBack(new CloseCallBack(this, "bizchangeresume"));
				this.getView().showForm(changeResume);
			}
		}
		//保存、提交等操作前先保存文档
		String operate = evt.getOperationKey();
		// Example: clicking submit cancels the click, stores "upload_submit" and saves with id
		// "beforeUpload_submit". onGetCustomParam then receives "afterUpload_submit", sets
		// upload_key to "submit" and invokes submit with ignore_confirm. The marker is compared,
		// ignoring case, with the clicked item's key.
		if (StringUtils.isNotEmpty(operate)
				&& (operate.equals("save") || operate.equals("submit") || operate.startsWith("upload_"))) {
			Object contform = this.getModel().getValue("contform");
			if (!"C".equals(contform)) {
				//更新文档以及附件关联关系
				String upload_key = getView().getPageCache().get("upload_key");
				if (!key.equalsIgnoreCase(upload_key)) {
					//取消原操作
					evt.setCancel(true);
					log.info("put upload_key:upload_" + operate);
					getView().getPageCache().put("upload_key", "upload_" + operate);
					WebOfficeServiceFactory.getWebOfficervice().save((WebOffice) this.getControl(WEBOFFICE), "beforeUpload_" + operate);
				} else {
					log.info("remove upload_key");
					getView().getPageCache().remove("upload_key");
					getView().getPageCache().remove("upload_" + operate + "_option_variables");
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * 上传附件
	 */
	private void showUpLoadFile() {
		// The close callback uses the plugin name and the action id "mscon_uploadfile", and
		// closedCallBack handles that action id.
		FormShowParameter parameterForm = new FormShowParameter();
		parameterForm.setFormId("mscon_uploadfile");
		parameterForm.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "mscon_uploadfile");
		parameterForm.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameterForm);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String id = e.getActionId();
		Object returnData = e.getReturnData();

		switch (id) {
			// The dialog returns JSON under "data", which is parsed as creation data. The first
			// saved attachment replaces the main contract. For amendment contracts the template is
			// cleared between stopChange and startChange. The bill is then saved and redrawn, and
			// "uploadfile" is cached as the open listener when extraction was requested.
			case "mscon_uploadfile":
				if (null != returnData) {
					//附件panel中文件信息
					Map<String, String> map = (Map<String, String>) returnData;
					Object tempAttaObj = map.get("data");
					String tempAttaStr = tempAttaObj == null ? null : tempAttaObj.toString();
					if (tempAttaStr != null) {
						ContractCreateData data = JSON.parseObject(tempAttaStr, ContractCreateData.class);
						//附件赋值给附件面板
						List<Map<String, Object>> attaPanelFileList = data.getAttachmentList();
						if (attaPanelFileList != null && attaPanelFileList.size() > 0) {
							// 绑定数据到云附件
							List<DynamicObject> saveAttachments2 = AttachmentFieldServiceHelper.saveAttachments(this.getView().getEntityId(),
									this.getView().getPageId(),
									attaPanelFileList
							);
							//主合同
							DynamicObject dataEntity = this.getModel().getDataEntity(true);
							TempFileStorageHelper.saveAttachPanelToTempAttachFieldForReplace(dataEntity, saveAttachments2.get(0), this.getView(), this.getModel());

							// 补充合同时清空合同模板
							if (ConEntityTplHelper.isAmendmentContract(dataEntity)) {
								this.stopChange();
								this.getModel().setValue("modelcontract", null);
								this.startChange();
							}
							this.getView().invokeOperation("saveop");
							this.getView().updateView();
							//弹出解析界面
							if (data != null && data.isExtractFiled()) {
								getView().getPageCache().put("openEventListener", "uploadfile"); // 文件打开时监听器名称
							}
						}
					}
				}
				break;
			case "showreviewtask":
				// After the review task closes, the bill is refreshed to show any status it
				// changed.
				this.getView().invokeOperation("refresh");

				break;

			case "bizchangeresume":
				this.getView().updateView();
				break;

			case "newreview":
				if (returnData == null) {
					break;
				}
				// The review operation runs only when the review start form returns "updatestatus"
				// as the string "true".
				if ("true".equals(((Map) returnData).get("updatestatus"))) {
					this.getView().invokeOperation("review");
				}
				break;

			default:
				break;
		}
	}

	/**
	 * 获取主合同附件信息
	 *
	 * @param contract
	 * @return { index: 行索引值 , attachment: DynamicObject 云附件}
	 */
	private Map<String, Object> getMainFileInfo(DynamicObject contract) {
		// Only the first main row is used. Its index is seq minus 1, so seq 3 gives index 2.
		// "attachment" is set only when the row holds a non-null attachment. An empty map means no
		// main row, and callers using getOrDefault then fall back to row 0.
		Map<String, Object> mainFileInfo = new HashMap<>();
		DynamicObjectCollection fileEntry = contract.getDynamicObjectCollection("attentry");
		Iterator<DynamicObject> entryIterator = fileEntry.iterator();
		while (entryIterator.hasNext()) {
			DynamicObject entry = entryIterator.next();
			boolean isMain = entry.getBoolean("ismain");
			if (!isMain) {
				continue;
			}

			mainFileInfo.put("index", entry.getInt("seq") - 1);
			DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
			if (attachmentList == null || attachmentList.size() <= 0) {
				break;
			}
			for (DynamicObject attach : attachmentList) {
				if (attach == null) {
					continue;
				}
				mainFileInfo.put("attachment", attach.getDynamicObject("fbasedataid"));
				break;
			}
			break;
		}
		return mainFileInfo;
	}

	/**
	 * 新增附件
	 *
	 * @param contract
	 * @param tempUrl
	 */
	private DynamicObject createNewFile(DynamicObject contract, String tempUrl, String fileName) {
		// If saving the temp file fails, the file is backed up and null is returned, which
		// afterUpload reports as a save failure.
		DynamicObject bd_attachment = null;
		String url = null;
		try {
			url = this.saveTempFile(tempUrl, fileName, contract);
		} catch (Exception e) {
			log.error("文件保存失败。", e);
			TempFileStorageHelper.backUpAttachment(tempUrl, fileName, contract, "attachment", this.getView());
		}
		if (StringUtils.isNotEmpty(url)) {
			// 获取真实路径
			String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
			// 2048 is kept as the size when reading the stored file's size fails.
			int size = 2048;
			try {
				size = AttachmentServiceHelper.getFileSizeByPath(realPath);
			} catch (Exception e) {
				log.warn("获取文件大小失败", e);
			}
			bd_attachment = buildAttachmentBaseData(url, fileName, size);
			// The creator and create time come from the main row's uploader and upload time when
			// both exist, so a replacement keeps its original author.
			Map<String, Object> copyVal = this.getCopyVal();
			if (copyVal != null && copyVal.size() > 0) {
				bd_attachment.set("creator", copyVal.get("uploader"));
				bd_attachment.set("createtime", copyVal.get("uploadtime"));
			}
			SaveServiceHelper.save(new DynamicObject[]{bd_attachment});
		}

		return bd_attachment;
	}

	private String saveTempFile(String tempUrl, String docName, DynamicObject bill) {
		// An empty document name falls back to getFileName(), and the file is stored against the
		// bill's form, primary key and the view's service app id.
		if(StringUtils.isEmpty(docName)) {
			docName = getFileName();
		}
		String formId = bill.getDataEntityType().getName();
		Object pkValue = bill.getPkValue();
		String appId = this.getView().getFormShowParameter().getServiceAppId();
		return AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, pkValue, docName, true, true);
	}

	/**
	 * 构建云附件
	 *
	 * @param url
	 * @return
	 */
	private DynamicObject buildAttachmentBaseData(String url, String fileName, int size) {
		// The new record gets a key from the "bd_attachment" sequence, a new uid and a random UUID
		// number. It is flagged as a temp file with status "B".
		DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
		// 获取主键
		long bd_attachment1 = DB.genLongId("bd_attachment");
		attachment.set("id", bd_attachment1);
		//生成uid
		attachment.set("uid", AttachmentServiceHelper.generateUid());
		//设置url
		attachment.set("url", url);
		//设置文件类型以及名称
		if(StringUtils.isEmpty(fileName)) {
			fileName = getFileName();
		}
		if (StringUtils.isNotEmpty(fileName)) {
			// The type is the text after the last dot, so "Lease.docx" gives "docx". A name
			// without a dot uses the whole name as its type.
			String type = fileName.substring(fileName.lastIndexOf('.') + 1);
			attachment.set("name", fileName);
			attachment.set("type", type);
		}
		//设置创建人以及创建日期
		Long currUserId = RequestContext.get().getCurrUserId();
		if (currUserId != null && currUserId != 0) {
			DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
			attachment.set("creator", uploader);
		}
		attachment.set("createtime", new Date());
		//设置为临时文件
		attachment.set("tempfile", "1");
		attachment.set("number", UUID.randomUUID().toString());
		//状态为保存
		attachment.set("status", "B");
		attachment.set("size", size);
		return attachment;
	}

	/**
	 * 更新附件
	 *
	 * @param tempUrl
	 * @param attachment
	 */
	private void updateAttachment(String tempUrl, DynamicObject attachment) {
		// The cleaned bill name plus ".docx" becomes the file name. Without a bill name, the
		// attachment's current name is kept.
		String billName = getModel().getDataEntity().getLocaleString("billname").getLocaleValue();
		String fileName = attachment.getString("name");
		if(StringUtils.isNotEmpty(billName)){
			for(String car : FILE_NAME_EXCLUDE){
				if(billName.contains(car)){
					billName = billName.replace(car,"");
				}
			}
		}
		if(StringUtils.isNotEmpty(billName)){
			fileName = billName + ".docx";
		}
		// The stored file is overwritten first, and only then are attachname, the cloud attachment
		// name and the row display synced and saved.
		replaceOldFile(tempUrl, attachment.getString("url"),fileName ,attachment.getPkValue());
		//主合同替换后同步名称
		int index = (int) getMainFileInfo(getModel().getDataEntity(true)).getOrDefault("index", 0);
		this.getView().getModel().setValue("attachname",fileName,index);
		AttachmentFieldServiceHelper.rename(attachment.getString("uid"), fileName, attachment.getPkValue().toString());
		this.getView().updateView("attentry", index);
		getView().invokeOperation("saveop");
	}

	/**
	 * 替换已存在的文件
	 *
	 * @param tempUrl 临时文件地址
	 * @param path    云附件路径
	 * @param fileName 文件名称
	 * @param attPk 云附件ID
	 */
	private void replaceOldFile(String tempUrl, String path, String fileName, Object attPk) {
		if(StringUtils.isEmpty(fileName)) {
			fileName = getFileName();
		}
		DynamicObject bill = getModel().getDataEntity(true);
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// The temp file is streamed to the existing attachment's real path. With
		// createNewFileWhenExists off, the upload goes to that same path, and the record's size is
		// then refreshed. A failure while updating the size is only logged.
		try (InputStream inputStream = cache.getInputStream(tempUrl)) {
			FileService service = FileServiceFactory.getAttachmentFileService();
			FileServiceExt fileServiceExt = FileServiceExtFactory.getAttachFileServiceExt();
			FileItem fileItem = new FileItem(fileName, fileServiceExt.getRealPath(path), inputStream);
			fileItem.setCreateNewFileWhenExists(false);
			fileItem.setType(fileName.substring(fileName.lastIndexOf(".") + 1));
			String uploadUrl = service.upload(fileItem);
			String realPath = fileServiceExt.getRealPath(uploadUrl);
			log.info("新文件地址：" + realPath);
			try {
				long fileSize = service.getFileSize(realPath);
				DynamicObject attach = BusinessDataServiceHelper.loadSingle(attPk, "bd_attachment", "size");
				if (attach != null) {
					attach.set("size", fileSize);
					SaveServiceHelper.save(new DynamicObject[]{attach});
				}
			} catch (Exception e) {
				log.error("文件大小更新失败。", e);
			}
		} catch (Exception e) {
			log.error("文件上传失败。", e);
			TempFileStorageHelper.backUpAttachment(tempUrl, fileName, bill, "attachment", this.getView());
			this.getView().showTipNotification(ResManager.loadKDString("文件保存失败。", "EntityTplFormOfficePlugin_8", "conc-conbs"));
			throw new RuntimeException(e);
		} finally {
			// The temp cache entry is removed whether the upload worked or not.
			cache.remove(tempUrl);
		}

	}

	/**
	 * 将附件实体赋值给附件实体属性
	 *
	 * @param mainRowIndex
	 * @param bd_attachment
	 */
	private void setAttachment(Integer mainRowIndex, DynamicObject bd_attachment) {
		// Fills the row as the main contract: type "2", the current time, the current user (when
		// the id is non-zero), and the attachment set as a one-element array of the record's key.
		IDataModel model = this.getModel();
		model.setValue("atttype", "2", mainRowIndex);
		model.setValue("uploadtime", new Date(), mainRowIndex);
		Long currUserId = RequestContext.get().getCurrUserId();
		if (currUserId != 0) {
			DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
			model.setValue("uploader", uploader, mainRowIndex);
		}
		model.setValue("ismain", Boolean.valueOf(true), mainRowIndex);
		if (bd_attachment != null) {
			model.setValue("attachment", new Object[]{bd_attachment.getPkValue()}, mainRowIndex);
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		// The copy is saved first, then its attachments are stamped with the current user and
		// time, and a blank document is opened if no main file was copied.
		this.getView().invokeOperation("saveop");
		this.reassignUploadInfo(getModel().getDataEntity(true));
		this.checkIsNeedOpenNew();
	}

	private void checkIsNeedOpenNew() {
		DynamicObject bill = getModel().getDataEntity(true);
		String contForm = bill.getString("contform");
		DynamicObjectCollection attEntry = bill.getDynamicObjectCollection("attentry");
		Iterator<DynamicObject> entryIterator = attEntry.iterator();
		Boolean hasMain = Boolean.FALSE;
		// Only the first main row decides whether a main document exists.
		while (entryIterator.hasNext()) {
			DynamicObject entry = entryIterator.next();
			DynamicObjectCollection attachment = entry.getDynamicObjectCollection("attachment");
			boolean isMain = entry.getBoolean("ismain");
			if (!isMain) {
				continue;
			}
			hasMain = attachment != null && attachment.size() > 0;
			break;
		}
		// A blank Word document is opened, for every form except C, when the main row holds no
		// document.
		if (!hasMain && !"C".equals(contForm)) {
			WebOffice webOffice = this.getControl(WEBOFFICE);
			webOffice.openNew(WebOfficeFileType.word);
			webOffice.sendOpenStatus();
		}
	}

	//region weboffice
	@Override
	public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {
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
	public void onGetCustomParam(WebOfficeCustomEvent event) {
		// The id carries a phase and an operation. For example, "beforeUpload_submit" gives
		// "submit", the text after the first underscore.
		Map<String, Object> customParam = event.getData();
		String id = (String) customParam.get("id");
		if (StringUtils.isNotEmpty(id)) {
			String operate = id.substring(id.indexOf("_") + 1);
			if (id.startsWith("beforeUpload_")) {
				String dataJson = (String) customParam.get("data");
				if (StringUtils.isNotEmpty(dataJson)) {
					Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(dataJson, Map.class);
					Object data = response.get("data");
					// The control's reply holds either a map with a result or message, or a bare
					// integer code.
					if (data instanceof Map) {
						Map<String, Object> saveInfo = (Map<String, Object>) response.get("data");
						String result = (String) saveInfo.get("result");
						// The switch on result is entered when a result string is present. Otherwise
						// the message, or the reason with errno appended, is shown, as in "reason:12".
						if (StringUtils.isNotEmpty(result)) {
							switch (result) {
								// "ok" does nothing here, while "nochange" raises the afterUpload_
								// event at once, just as afterUpload does after storing a file.
								// Each failure result shows a tip and clears upload_key and the
								// cached option variables, so the next attempt is intercepted
								// again.
								case "ok":
									break;
								case "nochange": // 无文档变化，直接触发后续操作
									WebOfficeServiceFactory.getWebOfficervice()
											.triggerAfterSaveEvent((WebOffice) this.getControl(WEBOFFICE), "afterUpload_" + operate);
									break;
								case "SaveEmptyFile":
									getView().showTipNotification(ResManager.loadKDString("文件保存失败，暂不支持空文件场景。", "EntityTplFormOfficePlugin_11", "conc-conbs"));
									log.info("remove upload_key");
									getView().getPageCache().remove("upload_key");
									getView().getPageCache().remove("upload_" + operate + "_option_variables");
									break;
								case "SpaceFull":
									getView().showTipNotification(ResManager.loadKDString("文件保存失败，空间已满。", "EntityTplFormOfficePlugin_12", "conc-conbs"));
									log.info("remove upload_key");
									getView().getPageCache().remove("upload_key");
									getView().getPageCache().remove("upload_" + operate + "_option_variables");
									break;
								case "QueneFull":
									getView().showTipNotification(ResManager.loadKDString("服务端处理保存队列已满，正在排队，请勿频繁操作。", "EntityTplFormOfficePlugin_13", "conc-conbs"));
									log.info("remove upload_key");
									getView().getPageCache().remove("upload_key");
									getView().getPageCache().remove("upload_" + operate + "_option_variables");
									break;
								case "fail":
									getView().showTipNotification(ResManager.loadKDString("文件保存失败。", "EntityTplFormOfficePlugin_8", "conc-conbs"));
									log.info("remove upload_key");
									getView().getPageCache().remove("upload_key");
									getView().getPageCache().remove("upload_" + operate + "_option_variables");
									break;
								default:
									break;
							}
						} else {
							String message = (String) saveInfo.get("message");
							if (StringUtils.isEmpty(message)) {
								message = (String) saveInfo.get("reason");
								if (StringUtils.isNotEmpty(message)) {
									Integer errno = (Integer) saveInfo.get("errno");
									if (errno != null) {
										message = message + ":" + errno.toString();
									}
								}
							}
							if(StringUtils.isEmpty(message)) {
								message = ResManager.loadKDString("文件保存失败。", "EntityTplFormOfficePlugin_8", "conc-conbs");
							}
							getView().showTipNotification(message);
							log.info("remove upload_key");
							getView().getPageCache().remove("upload_key");
							getView().getPageCache().remove("upload_" + operate + "_option_variables");
						}
					}else if(data instanceof Integer) {
						Integer result = (Integer) response.get("data");
						if (result != null) {
							switch (result) {
								// The integer -1 is handled like "nochange" and continues straight
								// to the operation.
								case -1: // 无文档变化，直接触发后续操作
									WebOfficeServiceFactory.getWebOfficervice()
											.triggerAfterSaveEvent((WebOffice) this.getControl(WEBOFFICE), "afterUpload_" + operate);
									break;
								default:
									break;
							}
						}
					}
				}
			}
			// upload_key is set to the bare operation name, for example "submit", and then the
			// operation is invoked. Option variables cached under
			// "upload_<operation>_option_variables" are copied into the option, and ignore_confirm
			// is added.
			if (id.startsWith("afterUpload_")) {
				log.info("put upload_key:" + operate);
				getView().getPageCache().put("upload_key", operate);
				OperateOption operateOption = OperateOption.create();
				String upload_option_variables = this.getView().getPageCache().get("upload_" + operate + "_option_variables");
				if (StringUtils.isNotEmpty(upload_option_variables)) {
					Map<String, String> operateOptionVariables = (Map<String, String>) SerializationUtils.fromJsonString(upload_option_variables, Map.class);
					if (operateOptionVariables != null) {
						for (Map.Entry<String, String> entry : operateOptionVariables.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							operateOption.setVariableValue(key, value);
						}
					}
				}
				operateOption.setVariableValue(IGNORE_CONFIRM, "true");
				this.getView().invokeOperation(operate, operateOption);
			}
		}
	}

	/**
	 * 文档打开后，在线编辑文档初始化配置
	 *
	 * @param webOfficeOpenStatusEvent
	 */
	@Override
	public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {
		// Every time a document opens, the read-only state is refreshed and the control's
		// "HeaderLeft" area is hidden. Outside form "C", an "initFinished" listener is added with
		// a 1000 ms delay.
		this.freshDocumentReadOnlyStatus();
		WebOffice webOffice = this.getControl(WEBOFFICE);
		//隐藏工具栏内部分logo
		WebOfficeServiceFactory.getWebOfficervice().setVisible(webOffice, "HeaderLeft", false);
		String contForm = (String) getModel().getValue("contform");
		if (!"C".equalsIgnoreCase(contForm)) {
			WebOffice webofficeap = (WebOffice) this.getControl(WEBOFFICE);
			WebOfficeServiceFactory.getWebOfficervice().addInitEventListener(webofficeap, 1000, "initFinished");
		}
	}

	//endregion
	/**
	 * 初始化签约主体
	 */
	private void initSettleOrg() {
		// 合同所属组织
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// The signing organisation is the default derived from the contract organisation, so org
		// must be set first.
		this.getModel().setValue("settleorg", Long.valueOf(ConPerformTplHelper.getDefaultSettleOrgId(org)));
	}
}
