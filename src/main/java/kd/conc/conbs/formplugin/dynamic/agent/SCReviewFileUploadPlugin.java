/*
 * Lets a user pick a contract file, either by uploading it locally or by choosing one from a modal
 * attachment list, and sends it to the smart contract service for review. The selected file's URL
 * and name live in the page cache, and the confirm button's enabled state follows whether a local
 * upload has finished. Local uploads go from afterUpload into the cache and reach startReview when
 * confirm is clicked. Attachment picks go from closedCallBack straight into startReview.
 * startReview uploads the file's bytes, reads back an id and version, builds a review URL, loads
 * it in the iframe on the review tab and starts an asynchronous record sync.
 */
package kd.conc.conbs.formplugin.dynamic.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.agent.SCAttachmentHelper;
import kd.conc.conbs.business.service.agent.SCReviewRecordSyncService;
import kd.conc.conbs.business.service.agent.SmartContractApiFactory;
import kd.conc.conbs.business.service.agent.SmartContractRedirectService;
import kd.conc.conbs.common.pojo.agent.FileUploadParam;

import org.apache.commons.io.IOUtils;

/**
 * 上传智能合同数据插件
 * 支持：
 * 1. 上传本地文件到合同智能体进行审查（上传→获取ID→构建跳转URL）
 */
public class SCReviewFileUploadPlugin extends AbstractFormPlugin implements ClickListener, UploadListener, BeforeAttachmentUploadListener, AttachmentOperaClickListener {

    private static final Log logger = LogFactory.getLog(SCReviewFileUploadPlugin.class);

    // 控件Key
    private static final String KEY_ATTACHMENT_PANEL = "attachmentpanelap";
    /**
     * Confirm button key: disabled at creation, before an upload, on remove and on delete, and
     * enabled in afterUpload for the three upload labels.
     */
    private static final String KEY_BTN_CONFIRM = "buttonap";

    /**
     * 单据号url传参
     */
    public static final String PARAM_BILL_NO = "billno";

    /**
     * 实体id
     */
    public static final String PARAM_ENTITY_ID = "entityId";

    /**
     * tab控件
     */
    public static final String TAB_CONTROL_FILE_ID = "tabap";

    /**
     * 审查记录页卡控件Key
     */
    private static final String CONTROL_TAB_REVIEW = "reviewtab";

    /**
     * 文件上传页卡控件Key
     */
    private static final String CONTROL_TAB_FILE = "fileuploadtab";

    /**
     * 合同附件列表页面
     */
    private static final String FORM_ID_ATTACH_LIST = "mscon_cont_attachlist";

    /**
     * 弹窗回调标识
     */
    private static final String CALLBACK_ATTACH_SELECT = "sc_attach_select";

    /**
     * 页面缓存：本地上传文件的URL
     */
    private static final String CACHE_SELECTED_FILE_URL = "selected_file_url";
    /**
     * 页面缓存：本地上传文件的文件名称
     */
    private static final String CACHE_SELECTED_FILE_NAME = "selected_file_name";

    /**
     * Click handlers cover the four attachment-picker controls and the delete label. Upload
     * handlers cover the three upload labels and the re-upload button, and afterUpload tells these
     * apart by callback key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnConfirm = getControl(KEY_BTN_CONFIRM);
        btnConfirm.addClickListener(this);

        // 选合同附件
        Image imageap = getControl("imageap");
        imageap.addClickListener(this);
        Label labelap = getControl("labelap");
        labelap.addClickListener(this);
        Label labelap1 = getControl("labelap1");
        labelap1.addClickListener(this);
        Container flexpanelap2 = getControl("flexpanelap2");
        flexpanelap2.addClickListener(this);

        // All three labels feed the same local-upload branch in afterUpload, so any of them can
        // start an upload.
        Label labelapupload1 = getControl("labelapupload1");
        labelapupload1.addUploadListener(this);
        Label labelapupload2 = getControl("labelapupload2");
        labelapupload2.addUploadListener(this);
        Label labelapupload3 = getControl("labelapupload3");
        labelapupload3.addUploadListener(this);

        // 删除文件按钮
        Label deletefile = getControl("deletefile");
        deletefile.addClickListener(this);
        // 重新上传按钮
        Button btnreupload = getControl("btnreupload");
        btnreupload.addUploadListener(this);
    }

    /**
     * Initial state: no file is selected, so confirm is off, the file tab is active, and the
     * file-info and re-upload panels stay hidden until an upload completes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 未选择文件时确定按钮禁用
        getView().setEnable(false, KEY_BTN_CONFIRM);

        // 初始化显示文件上传页卡（使用控件Key而非索引）
        Tab tab = (Tab) getView().getControl(TAB_CONTROL_FILE_ID);
        tab.activeTab(CONTROL_TAB_FILE);

        getView().setVisible(false, new String[]{"fileinfopanel", "reuploadpanel"});

        // The limit is in megabytes and is shown on two labels; a helper value of 20 gives the
        // text "文件大小<=20M".
        long size = SCAttachmentHelper.getMaxAttachSizeMb();
        // 显示文件大小上限
        Label labelapupload3 = getControl("labelapupload3");
        labelapupload3.setText("文件大小<=" + size + "M");
        Label labelapupload31 = getControl("labelapupload31");
        labelapupload31.setText("文件大小<=" + size + "M");
    }

    /**
     * Confirm is disabled while one of the three upload labels is uploading, so it cannot run on a
     * half-finished upload; afterUpload turns it back on.
     */
    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent e) {
        AttachmentPanel source = (AttachmentPanel) e.getSource();
        if ("labelapupload1".equals(source.getKey()) || "labelapupload2".equals(source.getKey())
                || "labelapupload3".equals(source.getKey())) {
            // 如果有附件，会执行上传动作，设置为不可用，防止重复上传
            getView().setEnable(false, KEY_BTN_CONFIRM);
        }
    }

    /**
     * Only the first URL and first name are used. If either array is null or empty, the previous
     * cache value for that key stays in place.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // 本地上传附件返回结果
        if ("labelapupload1".equals(evt.getCallbackKey()) || "labelapupload2".equals(evt.getCallbackKey())
                || "labelapupload3".equals(evt.getCallbackKey())) {
            Object[] urls = evt.getUrls();
            if (urls != null && urls.length > 0 && urls[0] != null) {
                getView().getPageCache().put(CACHE_SELECTED_FILE_URL, urls[0].toString());
            }
            Object[] names = evt.getNames();
            if (names != null && names.length > 0 && names[0] != null) {
                Label uploadfilelabel = getControl("uploadfilelabel");
                uploadfilelabel.setText(names[0].toString());
                getView().getPageCache().put(CACHE_SELECTED_FILE_NAME, names[0].toString());
            }

            // Confirm is enabled even if no URL was cached; click reads the cache again and shows
            // a tip when the URL is empty.
            getView().setEnable(true, KEY_BTN_CONFIRM);

            // Swaps the upload area for the file-info view so the chosen file name and the
            // re-upload option are shown.
            getView().setVisible(true, new String[]{"fileinfopanel", "reuploadpanel"});
            getView().setVisible(false, "fileuploadpanel");
        }

        // A re-upload only replaces the cached URL and name; confirm stays enabled and the panel
        // layout does not change.
        if ("btnreupload".equals(evt.getCallbackKey())) {
            Object[] urls = evt.getUrls();
            if (urls != null && urls.length > 0 && urls[0] != null) {
                getView().getPageCache().put(CACHE_SELECTED_FILE_URL, urls[0].toString());
            }
            Object[] names = evt.getNames();
            if (names != null && names.length > 0 && names[0] != null) {
                Label uploadfilelabel = getControl("uploadfilelabel");
                uploadfilelabel.setText(names[0].toString());
                getView().getPageCache().put(CACHE_SELECTED_FILE_NAME, names[0].toString());
            }
        }
    }

    /**
     * Removal writes empty strings rather than deleting the keys; click treats an empty URL the
     * same as a missing one.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        if ("labelapupload1".equals(evt.getCallbackKey()) || "labelapupload2".equals(evt.getCallbackKey())
                || "labelapupload3".equals(evt.getCallbackKey())) {
            getView().getPageCache().put(CACHE_SELECTED_FILE_URL, "");
            getView().getPageCache().put(CACHE_SELECTED_FILE_NAME, "");
            getView().setEnable(false, KEY_BTN_CONFIRM);
        }
    }

    /**
     * The control key is compared case-insensitively, and the branches are separate ifs. The
     * picker and delete branches fall through to the confirm check, which returns for them.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String controlKey = source.getKey();

        // 点选合同附件
        if ("imageap".equalsIgnoreCase(controlKey) || "labelap".equalsIgnoreCase(controlKey)
                || "labelap1".equalsIgnoreCase(controlKey) || "flexpanelap2".equalsIgnoreCase(controlKey)) {
            // Opens the attachment list modally. The user's choice comes back in closedCallBack
            // under CALLBACK_ATTACH_SELECT.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(FORM_ID_ATTACH_LIST);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_ATTACH_SELECT));
            // 传递附件列表数据
            Object attachList = getView().getFormShowParameter().getCustomParam("attachList");
            fsp.setCustomParam("attachList", attachList);

            // 从当前页面获取单据信息
            String billId = (String) getView().getFormShowParameter().getCustomParam(PARAM_BILL_NO);
            String entityId = (String) getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_ID);
            fsp.setCustomParam("bizBillId", billId);
            fsp.setCustomParam("entityId", entityId);

            getView().showForm(fsp);
        }

        // 删除已上传文件
        if ("deletefile".equalsIgnoreCase(controlKey)) {
            getView().getPageCache().put(CACHE_SELECTED_FILE_URL, "");
            getView().getPageCache().put(CACHE_SELECTED_FILE_NAME, "");
            getView().setEnable(false, KEY_BTN_CONFIRM);

            getView().setVisible(false, new String[]{"fileinfopanel", "reuploadpanel"});
            getView().setVisible(true, new String[]{"fileuploadpanel"});
        }

        // 点击确定按钮
        if (!KEY_BTN_CONFIRM.equalsIgnoreCase(controlKey)) {
            return;
        }
        // 读取本地上传文件
        String fileUrl = getView().getPageCache().get(CACHE_SELECTED_FILE_URL);
        String fileName = getView().getPageCache().get(CACHE_SELECTED_FILE_NAME);
        // A local upload passes a null attachmentId and a null record id, so startReview reads
        // from the temp file cache and builds the URL with no record id.
        if (fileUrl != null && !fileUrl.isEmpty()) {
            startReview(fileUrl, fileName, null, null);
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("请选择要上传的文件。", "SCReviewFileUploadPlugin_0", "conc-conbs"));
    }

    /**
     * 切换到本地文件上传页卡
     */
    private void switchLocalFileUpload() {
        getView().setVisible(true, new String[]{"fileuploadpanel"});
        getView().setVisible(false, new String[]{"fileinfopanel"});
    }

    /**
     * 清空文件缓存并禁用确定按钮
     */
    private void clearFileCache() {
        getView().getPageCache().put(CACHE_SELECTED_FILE_URL, "");
        getView().getPageCache().put(CACHE_SELECTED_FILE_NAME, "");
        getView().setEnable(false, KEY_BTN_CONFIRM);
    }

    /**
     * Runs each step in order: open a stream, read the bytes, upload, parse id and version, build
     * the URL, switch tab, start the sync. Any failure logs, shows an error and returns, so the
     * tab and iframe change only when every step succeeds.
     */
    private void startReview(String fileUrl, String fileName, Long attachmentId, String scReviewRecordId) {
        logger.info("SCReviewFileUploadPlugin: 开始处理文件上传 fileUrl={}, fileName={}, attachmentId={}, scReviewRecordId={}",
                fileUrl, fileName, attachmentId, scReviewRecordId);

        InputStream rawInputStream;
        // 根据 attachmentId 判断文件来源，使用不同的读取方式
        try {
            // A non-null attachmentId marks a pick from the attachment list, whose URL is read
            // through the attachment file service. Otherwise fileUrl is a temp-file-cache key from
            // the upload control.
            if (attachmentId != null) {
                logger.info("SCReviewFileUploadPlugin: 通过 FileServiceFactory 读取单据附件 fileUrl={}, attachmentId={}", fileUrl, attachmentId);
                rawInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
                // Resets the file tab to its upload view for attachment picks; the cached local
                // selection is not touched.
                switchLocalFileUpload();
            } else {
                logger.info("SCReviewFileUploadPlugin: 通过 TempFileCache 读取本地上传文件 fileUrl={}", fileUrl);
                rawInputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
            }
        } catch (Exception ex) {
            logger.error("SCReviewFileUploadPlugin: 获取文件输入流失败 fileUrl={}", fileUrl, ex);
            getView().showErrorNotification(ResManager.loadKDString("获取文件内容失败，请重试。", "SCReviewFileUploadPlugin_1", "conc-conbs"));
            return;
        }

        byte[] fileBytes;
        // try-with-resources closes the stream even if reading fails. The whole file is held in
        // memory as a byte array.
        try (InputStream inputStream = rawInputStream) {
            fileBytes = IOUtils.toByteArray(inputStream);
        } catch (Exception ex) {
            logger.error("SCReviewFileUploadPlugin: 读取文件内容失败 fileUrl={}", fileUrl, ex);
            getView().showErrorNotification(ResManager.loadKDString("获取文件内容失败，请重试。", "SCReviewFileUploadPlugin_1", "conc-conbs"));
            return;
        }
        logger.info("SCReviewFileUploadPlugin: 文件读取成功 fileName={}, fileSize={}bytes, fileUrl={}",
                fileName, fileBytes.length, fileUrl);

        FileUploadParam uploadParam = new FileUploadParam();
        uploadParam.setFileBytes(fileBytes);
        uploadParam.setFileName(fileName);

        // 1. 上传文件至合同智能体，获取 fileId 和 version
        JSONObject uploadResult;
        // A KDBizException message is shown to the user as-is; any other exception gets the
        // generic upload-failed text.
        try {
            uploadResult = SmartContractApiFactory.getService()
                    .uploadFile(uploadParam);
        } catch (KDBizException bizException) {
            logger.error("SCReviewFileUploadPlugin: 文件上传至合同智能体失败 fileName={}", fileName, bizException);
            getView().showErrorNotification(bizException.getMessage());
            return;
        } catch (Exception ex) {
            logger.error("SCReviewFileUploadPlugin: 文件上传至合同智能体失败 fileName={}", fileName, ex);
            getView().showErrorNotification(ResManager.loadKDString("合同智能体文件上传失败，请重试。", "SCReviewFileUploadPlugin_2", "conc-conbs"));
            return;
        }

        // 2. 解析返回结果，提取 fileId 和 version
        String fileId = null;
        String fileVersion = null;
        // The expected shape is {"data":{"id":...,"version":...}}. For example,
        // {"data":{"id":"a1"}} leaves version null and ends in the upload-failed error.
        if (uploadResult != null) {
            JSONObject data = uploadResult.getJSONObject("data");
            if (data != null) {
                fileId = data.getString("id");
                fileVersion = data.getString("version");
            }
        }
        if (fileId == null || fileId.isEmpty() || fileVersion == null || fileVersion.isEmpty()) {
            logger.warn("SCReviewFileUploadPlugin: 文件上传返回结果缺少 id 或 version，uploadResult={}", uploadResult);
            getView().showErrorNotification(ResManager.loadKDString("合同智能体文件上传失败，请重试。", "SCReviewFileUploadPlugin_2", "conc-conbs"));
            return;
        }
        logger.info("SCReviewFileUploadPlugin: 文件上传SC成功 fileName={}, fileId={}, fileVersion={}",
                fileName, fileId, fileVersion);

        // 3. 从页面读取 entityId 和 billNo，组装跳转参数
        String billNo = (String) getView().getFormShowParameter().getCustomParam(PARAM_BILL_NO);
        String entityId = (String) getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_ID);
        logger.info("SCReviewFileUploadPlugin: 读取单据信息 billNo={}, entityId={}", billNo, entityId);

        Map<String, String> customParams = new HashMap<>();
        customParams.put("bizBillId", billNo);
        customParams.put("entityId", entityId);
        customParams.put("fileId", fileId);
        customParams.put("fileVersion", fileVersion);

        logger.info("SCReviewFileUploadPlugin: 构建跳转参数 bizBillId={}, entityId={}, fileId={}, fileVersion={}, pathSuffix={}",
                billNo, entityId, fileId, fileVersion, scReviewRecordId);
        // The record id is logged as the path suffix and is null for local uploads, but present
        // for attachment picks that carry one.
        String url = SmartContractRedirectService.buildRedirectUrl(
                "smart_review", customParams, scReviewRecordId, true);
        // If URL building fails, the uploaded file is not shown and no sync starts.
        if (url == null || url.isEmpty()) {
            logger.warn("SCReviewFileUploadPlugin: 智能审查跳转地址构建失败");
            getView().showErrorNotification(ResManager.loadKDString("智能审查跳转地址构建失败，请重试。", "SCReviewFileUploadPlugin_3", "conc-conbs"));
            return;
        }

        logger.info("SCReviewFileUploadPlugin: 跳转合同智能体审查页面 entityId={}, billNo={}, fileId={}, fileVersion={}",
                entityId, billNo, fileId, fileVersion);

        // 切换到审查记录页卡并设置 iframe URL
        Tab tab = (Tab) getView().getControl(TAB_CONTROL_FILE_ID);
        tab.activeTab(CONTROL_TAB_REVIEW);
        IFrame frame = (IFrame) getView().getControl("iframeap");
        frame.setSrc(url);
        logger.info("SCReviewFileUploadPlugin: 已切换Tab并加载审查页面,url={}", url);

        // 异步同步审查记录
        long userId = RequestContext.get().getCurrUserId();
        logger.info("SCReviewFileUploadPlugin: 启动异步审查记录同步 attachmentId={}, userId={}", attachmentId, userId);
        // The sync is not awaited, and its result or failures are not reported on this page.
        SCReviewRecordSyncService.asyncSyncReviewRecord(
                billNo, entityId, fileId, fileVersion, fileName, attachmentId, userId);
    }

    /**
     * Reacts only to the attachment picker's callback, and ignores a null return. The map is
     * expected to hold String fileUrl, fileName and scReviewRecordId and a Long attachmentId;
     * other types throw ClassCastException.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!CALLBACK_ATTACH_SELECT.equals(e.getActionId())) {
            return;
        }
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        Map<String, Object> dataMap = (Map<String, Object>) returnData;
        String selectedUrl = (String) dataMap.get("fileUrl");
        String selectedName = (String) dataMap.get("fileName");
        Long attachmentId = (Long) dataMap.get("attachmentId");
        String scReviewRecordId = (String) dataMap.get("scReviewRecordId");

        // 合同附件直接触发确定流程
        if (selectedUrl != null && !selectedUrl.isEmpty()) {
            logger.info("SCReviewFileUploadPlugin: 合同附件选择确认，直接开始审查 fileName={}, attachmentId={},scReviewRecordId={}", selectedName, attachmentId,scReviewRecordId);
            startReview(selectedUrl, selectedName, attachmentId, scReviewRecordId);
        }
    }

}
