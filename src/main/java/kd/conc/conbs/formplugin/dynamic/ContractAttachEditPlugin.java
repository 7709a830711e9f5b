/*
 * Lets a user edit one attachment in an embedded WebOffice editor and write the edited file back
 * to storage. The attachment id comes from the form's "attachmentId" custom parameter;
 * afterBindData resolves it to a file URL, and open checks that the file exists before loading it
 * into the editor. A save or upload_ toolbar click is first cancelled and turned into an editor
 * save with callback id "beforeUpload_<op>". onGetCustomParam handles the editor's reply,
 * afterUpload writes the uploaded temp file over the stored attachment, and an "afterUpload_<op>"
 * callback finally re-runs the original operation. The page cache entry "upload_key" holds the
 * pending operation between these steps, and every failure path removes it so the next click
 * starts over.
 */
package kd.conc.conbs.formplugin.dynamic;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;

/**
 * 编辑器页面插件
 */
public class ContractAttachEditPlugin extends AbstractFormPlugin implements UploadListener, WebOfficeDataListener {

    private static final Log log = LogFactory.getLog(ContractAttachEditPlugin.class);

    private static final String WEBOFFICE = "webofficeap";
    private static final String IGNORE_CONFIRM = "ignore_confirm";

    private static final String[] FILE_NAME_EXCLUDE = new String[]{
            "`", "^", "*", "·", ",", ".", "/", "\\", "|", "。"
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks must reach beforeItemClick so save and upload clicks can be
        // intercepted before the editor has saved.
        this.addItemClickListeners("toolbarap");

        //注册上传事件
        WebOffice webOffice = this.getControl(WEBOFFICE);
        // The plugin listens to the editor both for uploaded files (afterUpload) and for data
        // callbacks (onGetCustomParam), which together finish the save flow.
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The same "attachmentId" custom parameter is read again in afterUpload to find the
        // attachment record to overwrite.
        Object attachmentId = this.getView().getFormShowParameter().getCustomParam("attachmentId");
        this.openAttachment(attachmentId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only the save operation gets a result notification; other operation keys are ignored
        // here.
        if ("save".equalsIgnoreCase(operateKey)) {
            boolean success = operationResult.isSuccess();
            if (success) {
                this.getView().showSuccessNotification("保存成功。");
            } else {
                this.getView().showErrorNotification("保存失败。");
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operate = evt.getOperationKey();
        String key = evt.getItemKey();
        // Handles an operation key of "save" or one that starts with "upload_"; other clicks pass
        // through untouched.
        if (StringUtils.isNotEmpty(operate) && (operate.equals("save") || operate.startsWith("upload_"))) {
            String upload_key = this.getView().getPageCache().get("upload_key");
            // When the item key differs from the cached upload_key, the click is cancelled,
            // "upload_<op>" is cached and the editor is asked to save under the id
            // "beforeUpload_<op>". Otherwise the pending state and its cached option variables are
            // cleared and the click proceeds normally.
            if (!key.equalsIgnoreCase(upload_key)) {
                evt.setCancel(true);
                log.info("put upload_key:upload_" + operate);
                this.getView().getPageCache().put("upload_key",  "upload_" + operate);

                //点击保存，需要将webOffice保存一下，然后触发afterUpload事件，进行文件保存
                WebOfficeServiceFactory.getWebOfficervice().save(this.getControl(WEBOFFICE),  "beforeUpload_" + operate);
            } else {
                //afterUpload事件，走正常逻辑
                log.info("remove upload_key");
                this.getView().getPageCache().remove("upload_key");
                this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
            }
        }
    }

    /**
     * 打开附件
     */
    private void openAttachment(Object attachmentId) {
        // A null DTO means no attachment matches the id, so an error is shown and the editor stays
        // empty.
        AttachmentDto attachmentDto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(attachmentId);
        if (attachmentDto == null) {
            this.getView().showErrorNotification("附件不存在，请检查后重试！");
            return;
        }
        String resourcePath = attachmentDto.getResourcePath();

        String fullUrl;
        try {
            // The resource path is URL-encoded before the full attachment URL is built; open later
            // decodes the "path" query parameter back out of it.
            fullUrl = UrlService.getAttachmentFullUrl(URLEncoder.encode(resourcePath, "utf-8"));
            this.open(fullUrl);
        } catch (UnsupportedEncodingException e) {
            log.error("打开附件失败:{}", e.getMessage());
        }
    }

    private void open(String url) {
        log.info("打开文件：{地址：" + url);

        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String relativePath = UrlUtil.getParam(url, "path");
        try {
            // The decoded path is normalised for the "attach" area; a decoding or path error stops
            // the opening with a file-error tip.
            relativePath = FilePathUtil.dealPath(URLDecoder.decode(relativePath, "UTF-8"), "attach");
        } catch (Exception e) {
            log.error("文件地址解析异常", e);
            this.getView().showTipNotification(ResManager.loadKDString("文件异常，打开失败。",
                    "EntityTplFormOfficePlugin_7", "conc-conbs"));
            return;
        }

        // The file opens only when both the URL and the resolved path are non-empty and the
        // attachment file service reports that the path exists.
        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(relativePath) && fileService.exists(relativePath)) {
            DynamicObject bill = this.getModel().getDataEntity();
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("pageId", this.getView().getPageId());
            customParam.put("pkId", bill.getPkValue());
            customParam.put("formId", bill.getDataEntityType().getName());
            // The page id, the bill's primary key and its entity name are stored as JSON in the
            // page cache under "billInfoForEditAttachment".
            this.getView().getPageCache().put("billInfoForEditAttachment", SerializationUtils.toJsonString(customParam));

            WebOffice webOffice = this.getControl(WEBOFFICE);
            // The document opens under the current user's name, and the editor is then told that
            // the file is open.
            webOffice.open(url, RequestContext.get().getUserName());

            //发送打开状态为已打开
            webOffice.sendOpenStatus();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("文件异常，打开失败。",
                    "EntityTplFormOfficePlugin_7", "conc-conbs"));
        }
    }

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
    public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {

    }

    @Override
    public void onGetCustomParam(WebOfficeCustomEvent event) {
        Map<String, Object> customParam = event.getData();
        log.info("onGetCustomParam:{}", customParam);

        String id = (String)customParam.get("id");
        if (StringUtils.isNotEmpty(id)) {
            // The operation is everything after the first underscore, so both "beforeUpload_save"
            // and "afterUpload_save" give "save", and "beforeUpload_upload_x" gives "upload_x".
            String operate = id.substring(id.indexOf("_") + 1);
            if (id.startsWith("beforeUpload_")) {
                String dataJson = (String) customParam.get("data");
                if (StringUtils.isNotEmpty(dataJson)) {
                    // The "data" parameter is itself a JSON string. Its inner "data" is either a
                    // map with a save result or a bare integer code.
                    Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(dataJson, Map.class);
                    Object data = response.get("data");
                    if (data instanceof Map) {
                        Map<String, Object> saveInfo = (Map<String, Object>) response.get("data");
                        String result = (String) saveInfo.get("result");
                        if (StringUtils.isNotEmpty(result)) {
                            switch (result) {
                                case "ok":
                                    // "ok" needs nothing more here; each failure result shows a
                                    // tip and removes the pending upload state so the next click
                                    // starts a fresh save.
                                    break;
                                case "SpaceFull":
                                    this.getView().showTipNotification(ResManager.loadKDString("文件保存失败，空间已满。",
                                            "EntityTplFormOfficePlugin_11", "conc-conbs"));
                                    log.info("remove upload_key");
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                    break;
                                case "QueneFull":
                                    this.getView().showTipNotification(ResManager.loadKDString("服务端处理保存队列已满，正在排队，请勿频繁操作。",
                                            "EntityTplFormOfficePlugin_12", "conc-conbs"));
                                    log.info("remove upload_key");
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                    break;
                                case "fail":
                                    this.getView().showTipNotification(ResManager.loadKDString("文件保存失败。",
                                            "EntityTplFormOfficePlugin_16", "conc-conbs"));
                                    log.info("remove upload_key");
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                    break;
                                case "SaveEmptyFile":
                                    this.getView().showTipNotification(ResManager.loadKDString("文件保存失败，暂不支持空文件场景。",
                                            "EntityTplFormOfficePlugin_10", "conc-conbs"));
                                    log.info("remove upload_key");
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                    break;
                                case "nochange":
                                    // "nochange" raises the after-save callback directly, so the
                                    // original operation still runs with the current file.
                                    WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent(this.getControl(WEBOFFICE), "afterUpload_" + operate);
                                    break;
                            }
                        } else {
                            // With no result, the message is chosen in this order: "message", then
                            // "reason" with any "errno" appended, then a default text. For
                            // example, reason "timeout" with errno 5 gives "timeout:5".
                            String message = (String) saveInfo.get("message");
                            if (StringUtils.isEmpty(message)) {
                                message = (String) saveInfo.get("reason");
                                if (StringUtils.isNotEmpty(message)) {
                                    Integer errno = (Integer) saveInfo.get("errno");
                                    if (errno != null) {
                                        message += ":" + errno.toString();
                                    }
                                }
                            }
                            if (StringUtils.isEmpty(message)) {
                                message = "文件保存失败。";
                            }
                            this.getView().showTipNotification(message);
                            log.info("remove upload_key");
                            this.getView().getPageCache().remove("upload_key");
                            this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                        }
                    } else if (data instanceof Integer) {
                        Integer result = (Integer) response.get("data");
                        if (result != null) {
                            switch (result) {
                                // An integer -1 also goes straight to the after-save callback;
                                // every other code is ignored.
                                case -1:
                                    //直接触发保存后事件
                                    WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent(this.getControl(WEBOFFICE), "afterUpload_" + operate);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            if (id.startsWith("afterUpload_")) {
                //文件保存后，带上缓存的操作参数执行原操作
                log.info("put upload_key:" + operate);
                // The bare operation key is cached here, replacing the earlier "upload_<op>"
                // value.
                this.getView().getPageCache().put("upload_key", operate);
                OperateOption operateOption = OperateOption.create();

                // Option variables cached for this operation, if any, are copied onto the new
                // option before the operation is invoked.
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
                //跳过确认，直接执行操作
                operateOption.setVariableValue(IGNORE_CONFIRM, "true");
                this.getView().invokeOperation(operate, operateOption);
            }
        }
    }

    /**
     * 文件上传并保存后的业务处理
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        log.info("afterUpload callbackKey:{}", callbackKey);
        // Only uploads raised by the editor control are handled, and only the first uploaded file
        // is used; its "url" is a key into the temp file cache.
        if (WEBOFFICE.equals(callbackKey)) {
            Object[] urls = evt.getUrls();
            if (urls.length > 0) {
                Map<String, Object> file = (Map<String, Object>)urls[0];
                String tempUrl = (String) file.get("url");
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                try {
                    // A temp file missing from the cache means the upload did not land, which is
                    // reported as a save failure.
                    if (cache.exists(tempUrl)) {
                        Object pkId = this.getView().getFormShowParameter().getCustomParam("attachmentId");
                        DynamicObject attachment = BusinessDataServiceHelper.loadSingle(pkId, "bd_attachment");
                        String upload_key = this.getView().getPageCache().get("upload_key");
                        log.info("upload_key:" + upload_key);
                        // A null attachment record skips both the file replacement and the
                        // follow-up operation, and no message is shown.
                        if (attachment != null) {
                            this.updateAttachment(tempUrl, attachment);
                            if (StringUtils.isNotEmpty(upload_key)) {
                                // "upload_save" yields "save", which is sent back as
                                // "afterUpload_save" so onGetCustomParam re-runs the operation.
                                String operate = upload_key.substring(upload_key.indexOf("_") + 1);
                                WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent(this.getControl("webofficeap"), "afterUpload_" + operate);
                            }
                        }
                    } else {
                        log.error("文件保存失败。");
                        this.getView().showErrorNotification(ResManager.loadKDString("文件保存失败。",
                                "EntityTplFormOfficePlugin_15", "conc-conbs"));
                    }
                } catch (Exception e) {
                    log.error("文件保存失败。", e);
                    this.getView().showErrorNotification(ResManager.loadKDString("文件保存失败。",
                            "EntityTplFormOfficePlugin_15", "conc-conbs"));
                }
            }
        }
    }

    private void updateAttachment(String tempUrl, DynamicObject attachment) {
        String fileName = attachment.getString("name");
        // The stored file is overwritten at the attachment's existing path, and the attachment is
        // then renamed using its own current name.
        this.replaceOldFile(tempUrl, attachment.getString("url"), fileName);
        AttachmentFieldServiceHelper.rename(attachment.getString("uid"), fileName, attachment.getPkValue().toString());
    }

    private void replaceOldFile(String tempUrl, String path, String fileName) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream inputStream = cache.getInputStream(tempUrl)) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            FileServiceExt fileServiceExt = FileServiceExtFactory.getAttachFileServiceExt();
            // The target is the real storage path of the existing attachment URL, and setting
            // create-new-when-exists to false asks the service to reuse that path.
            FileItem fileItem = new FileItem(fileName, fileServiceExt.getRealPath(path), inputStream);
            fileItem.setCreateNewFileWhenExists(false);
            // The type is the text after the last dot, so "contract.docx" gives "docx"; a name
            // without a dot gives the whole name.
            fileItem.setType(fileName.substring(fileName.lastIndexOf(".") + 1));
            String uploadUrl = service.upload(fileItem);
            log.info("新文件地址：" + fileServiceExt.getRealPath(uploadUrl));
        } catch (Exception e) {
            log.error("文件上传失败。", e);
            this.getView().showTipNotification(ResManager.loadKDString("文件保存失败。",
                    "EntityTplFormOfficePlugin_15", "conc-conbs"));
            // The failure is shown as a tip and rethrown so that afterUpload stops before
            // triggering the follow-up operation.
            throw new RuntimeException(e);
        } finally {
            // The temp file is removed whether the upload succeeded or failed.
            cache.remove(tempUrl);
        }
    }
}
