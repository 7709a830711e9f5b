/*
 * Handles the contract comparison button on three host forms: the contract bill, the dynamic
 * review-task page and the model contract. beforeDoOperation cancels the standard operation and
 * checks the licence. For each host form it then works out the bill id, the entity name and a
 * candidate file through findMainAttachment, findReviewTaskMainAttachment or findModelAttachment,
 * each of which returns the first file with a non-empty url wrapped in a MainAttachment. A found
 * file must pass a size limit and a doc, pdf or docx check; it is then read from the attachment
 * file service and uploaded to the smart contract service. The returned id and version are passed
 * to a modal compare form, and without a file that form opens in empty mode.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.conc.conbs.business.helper.agent.SCAttachmentHelper;
import kd.conc.conbs.business.service.agent.SmartContractApiFactory;
import kd.conc.conbs.common.pojo.agent.FileUploadParam;

import org.apache.commons.io.IOUtils;

/**
 * 合同智能体合同比对按钮插件
 */
public class SCSmartCompareFormPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(SCSmartCompareFormPlugin.class);
    private static final String LOG_TAG = "[合同智能体] ";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Every other operation is left to the standard handling.
        if (!KEY_SC_COMPARE.equals(operate.getOperateKey())) {
            return;
        }

        // The operation itself is cancelled; the plugin does the rest itself, either by notifying
        // the user or by opening the compare form.
        args.setCancel(true);

        //检查License授权状态，未授权时阻断操作
        LicenseCheckResult checkResult = LicenseServiceHelper.checkByAppAndBizObj("4B5/AQ5Y/RMX", "mscon_examinerecord", UserServiceHelper.getCurrentUserId());
        // A null check result is treated as licensed; only an explicit no-licence result stops
        // here, with the service's message.
        if (checkResult != null && !checkResult.getHasLicense()) {
            args.setCancel(true);
            args.setCancelMessage(checkResult.getMsg());
            this.getView().showTipNotification(checkResult.getMsg());
            return;
        }

        String billNo = "";
        String entityId = "";
        MainAttachment mainAtt = null;
        // The host form's entity id decides where the id, entity name and file come from. A form
        // that matches none of the three branches keeps the empty strings and a null attachment,
        // so the compare form opens in empty mode.
        final String originEntityId = this.getView().getEntityId();
        if (MSCON_CONTRACT.equals(originEntityId)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            // 未保存的单据提示先保存
            Long pkValue = (Long) dataEntity.getPkValue();
            // A primary key of null or 0 means the bill is unsaved, so the action ends with a
            // prompt to save first and no form opens.
            if (pkValue == null || pkValue == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "SCSmartCompareFormPlugin_0", "conc-conbs", new Object[0]));
                return;
            }

            // The primary key, as a string, is what the compare form receives as billno.
            billNo = dataEntity.getString("id");
            entityId = dataEntity.getDataEntityType().getName();

            logger.info(LOG_TAG + "SCSmartCompareFormPlugin: 开始合同比对 billNo={}, entityId={}", billNo, entityId);

            // 查找主合同附件。
            mainAtt = this.findMainAttachment(dataEntity);
        } else if (MSCON_REVIEWTASK_DYN.equals(originEntityId)) {
            // The dynamic review page carries the task id as a custom parameter. The compare form
            // is told the mscon_reviewtask entity rather than the dynamic page's own id.
            Object taskId = this.getView().getFormShowParameter().getCustomParam("reviewtaskid");
            billNo = taskId.toString();
            entityId = MSCON_REVIEWTASK;
            mainAtt = this.findReviewTaskMainAttachment();
        } else if (MSCON_MODELCONTRACT.equals(originEntityId)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 未保存的单据提示先保存
            Long pkValue = (Long) dataEntity.getPkValue();
            if (pkValue == null || pkValue == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "SCSmartCompareFormPlugin_0", "conc-conbs", new Object[0]));
                return;
            }

            billNo = dataEntity.getString("id");
            entityId = dataEntity.getDataEntityType().getName();

            logger.info(LOG_TAG + "SCSmartCompareFormPlugin: 开始范本比对 billNo={}, entityId={}", billNo, entityId);

            // 查找范本附件。获取附件面板数据
            mainAtt = this.findModelAttachment();
        }
        // The show parameters are built here but only used at the very end; every early return
        // below leaves the form unopened.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_ID_COMPARE);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("billno", billNo);
        fsp.setCustomParam("entityId", entityId);

        // Without a file nothing is uploaded, and the form opens in empty mode with only billno
        // and entityId.
        if (mainAtt == null) {
            logger.warn(LOG_TAG + "SCSmartCompareFormPlugin: 未找到附件 billNo={}", billNo);
            fsp.setCustomParam("mode", "empty");


        } else {
            logger.info(LOG_TAG + "SCSmartCompareFormPlugin: 找到附件 attachname={}, size={}KB, type={}, attachmentId={}",
                    mainAtt.fileName, mainAtt.size / 1024.0, mainAtt.type, mainAtt.attachmentId);

            // The limit is read only for the message text; exceedsMaxSize makes the actual
            // decision.
            long fileSizeMax = SCAttachmentHelper.getMaxAttachSizeMb();
            // 文件大小判断
            if (SCAttachmentHelper.exceedsMaxSize(mainAtt.size)) {
                this.getView().showTipNotification(ResManager.loadKDString(String.format("文件大小超过%sM限制，暂不支持比对。", fileSizeMax), "SCSmartCompareFormPlugin_4", "conc-conbs", new Object[0]));
                logger.info(LOG_TAG + "SCSmartCompareFormPlugin: 附件超过上限，跳过展示 attachname={}, size={}KB", mainAtt.fileName, mainAtt.size / 1024.0);
                return;
            }

            // 格式判断
            String type = mainAtt.type;
            // Only doc, pdf and docx pass. Any other type, including the empty string the
            // model-contract path uses when no type is given, ends the action with only a log
            // entry.
            if (!StringUtils.equals(type, "doc") && !StringUtils.equals(type, "pdf") && !StringUtils.equals(type, "docx")) {
                logger.info("SCSmartCompareFormPlugin: 附件类型不符合要求，跳过展示 attachname={}, type={}", mainAtt.fileName, type);
                return;
            }

            byte[] fileBytes;
            // The whole file is read into memory after the size check; try-with-resources closes
            // the stream whether or not the read succeeds.
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(mainAtt.fileUrl);) {
                fileBytes = IOUtils.toByteArray(inputStream);
            } catch (Exception ex) {
                logger.error(LOG_TAG + "SCSmartCompareFormPlugin: 读取附件失败 fileUrl={}", mainAtt.fileUrl, ex);
                this.getView().showErrorNotification(ResManager.loadKDString("读取附件失败，请重试。", "SCSmartCompareFormPlugin_2", "conc-conbs", new Object[0]));
                return;
            }

            logger.info(LOG_TAG + "SCSmartCompareFormPlugin: 附件读取成功 fileName={}, fileSize={}bytes", mainAtt.fileName, fileBytes.length);

            // 文件上传至合同智能体
            FileUploadParam uploadParam = new FileUploadParam();
            //设置文件bytes
            uploadParam.setFileBytes(fileBytes);
            uploadParam.setFileName(mainAtt.fileName);
            JSONObject uploadResult;
            // A KDBizException's own message is shown to the user; any other failure gets a
            // generic upload-failed notice.
            try {
                uploadResult = SmartContractApiFactory.getService().uploadFile(uploadParam);
            } catch (KDBizException bizEx) {
                logger.error("SCSmartCompareFormPlugin: 文件上传至合同智能体失败 fileName={}", mainAtt.fileName, bizEx);
                this.getView().showErrorNotification(bizEx.getMessage());
                return;
            } catch (Exception ex) {
                logger.error(LOG_TAG + "SCSmartCompareFormPlugin: 文件上传至合同智能体失败 fileName={}", mainAtt.fileName, ex);
                this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请重试。", "SCSmartCompareFormPlugin_3", "conc-conbs", new Object[0]));
                return;
            }

            // 从响应中提取文件 ID 和版本号
            String fileId = null;
            String fileVersion = null;
            // The response is read as an object whose data member holds id and version; a missing
            // level leaves both null.
            if (uploadResult != null) {
                JSONObject data = uploadResult.getJSONObject("data");
                if (data != null) {
                    fileId = data.getString("id");
                    fileVersion = data.getString("version");
                }
            }
            // Both id and version must be non-empty; otherwise the upload counts as failed and no
            // form opens.
            if (fileId == null || fileId.isEmpty() || fileVersion == null || fileVersion.isEmpty()) {
                logger.warn(LOG_TAG + "SCSmartCompareFormPlugin: 文件上传返回结果缺少 id 或 version，uploadResult={}", uploadResult);
                this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请重试。", "SCSmartCompareFormPlugin_3", "conc-conbs", new Object[0]));
                return;
            }

            logger.info(LOG_TAG + "SCSmartCompareFormPlugin: 文件上传SC成功 fileName={}, fileId={}, fileVersion={}", mainAtt.fileName, fileId, fileVersion);

            // The compare form gets the uploaded file's id, version and name, and is switched to
            // compare mode.
            fsp.setCustomParam("fileId", fileId);
            fsp.setCustomParam("fileVersion", fileVersion);
            fsp.setCustomParam("fileName", mainAtt.fileName);
            fsp.setCustomParam("mode", "compare");
        }
        logger.info(LOG_TAG + "SCSmartCompareFormPlugin: 打开比对弹框 formId={}, billNo={}", FORM_ID_COMPARE, billNo);

        this.getView().showForm(fsp);
    }

    /**
     * 查找主合同附件，从 attentry 分录中找标记为主合同的附件
     *
     * @param dataEntity 单据
     *
     * @return {@link MainAttachment }
     */
    private MainAttachment findMainAttachment(DynamicObject dataEntity) {

        // 获取合同文本明细
        DynamicObjectCollection attentry = dataEntity.getDynamicObjectCollection("attentry");
        // A missing entry collection means there is no attachment.
        if (attentry == null) {
            return null;
        }

        // 遍历合同文本，查找主合同附件
        for (DynamicObject entry : attentry) {
            // 判断是否主合同
            boolean isMain = entry.getBoolean("ismain");
            // Only rows flagged ismain are searched; if a main row has no usable file, the loop
            // moves on to the next main row.
            if (!isMain) {
                continue;
            }

            // 获取附件列表
            DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");


            if (attachmentList == null) {
                continue;
            }

            // 查找附件
            for (DynamicObject attach : attachmentList) {
                // 获取附件基础资料
                DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                // Attachment rows without a linked file record are skipped.
                if (fbasedataid == null) {
                    continue;
                }
                String fileUrl = fbasedataid.getString("url");
                // The display name comes from the contract text row's attachname, not from the
                // file record, so every file under one row shares that name.
                String fileName = entry.getString("attachname");
                Long attachmentId = fbasedataid.getLong("id");

                // 文件URL不为空
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    // 获取文件大小
                    long size = fbasedataid.getLong("size");
                    // 获取文件类型
                    String type = fbasedataid.getString("type");
                    // The first file with a non-empty url wins; its size and type come from the
                    // file record.
                    return new MainAttachment(fileUrl, fileName, attachmentId, size, type);
                }

            }
        }
        return null;
    }

    /**
     * 查找 mscon_reviewtask_dynamic 审核页面的主合同附件，从 attentry 分录中找标记为主合同的附件
     *
     * @return {@link MainAttachment}
     */
    private MainAttachment findReviewTaskMainAttachment() {
        // Same search as findMainAttachment, but on the review page's entry, where the main flag
        // is ismaincon and the name field is attachmentname.
        DynamicObjectCollection attentry = this.getModel().getEntryEntity(KEY_ATTENTRY);
        for (DynamicObject entry : attentry) {
            boolean ismain = entry.getBoolean("ismaincon");
            if (!ismain) {
                continue;
            }

            DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
            if (attachmentList == null) {
                continue;
            }

            for (DynamicObject attach : attachmentList) {
                DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                if (fbasedataid == null) {
                    continue;
                }
                String fileUrl = fbasedataid.getString("url");
                String fileName = entry.getString("attachmentname");
                Long attachmentId = fbasedataid.getLong("id");

                // 文件URL不为空
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    // 获取文件大小
                    long size = fbasedataid.getLong("size");
                    // 获取文件类型
                    String type = fbasedataid.getString("type");
                    return new MainAttachment(fileUrl, fileName, attachmentId, size, type);
                }

            }
        }
        return null;
    }

    /**
     * 查找 mscon_modelcontract 范本页面的附件，取已保存附件及附件面板中的下推附件里第一个有地址的附件
     *
     * @return {@link MainAttachment}
     */
    private MainAttachment findModelAttachment() {
        // The list starts empty so that an unsaved bill still gets the panel's pushed-down files.
        // For a saved bill, the stored attachments of the modelattachment panel are loaded first,
        // so they are preferred over the pushed-down ones appended after them.
        List<Map<String, Object>> attachments = new ArrayList<>(0);
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        if (pkValue != null && (Long) pkValue != 0) {
            attachments = AttachmentServiceHelper.getAttachments(this.getView().getEntityId(), pkValue, "modelattachment");
        }
        // Only panel rows flagged tempBotpAttachment are appended; all other panel rows are
        // ignored.
        AttachmentPanel ap = this.getControl("modelattachment");
        List<Map<String, Object>> modelattachment = ap.getAttachmentData();
        for (Map<String, Object> attach : modelattachment) {
            Boolean botpAttachment = (Boolean) attach.get("tempBotpAttachment");
            if (botpAttachment != null && botpAttachment) {
                attachments.add(attach);
            }
        }
        if (attachments == null || attachments.isEmpty()) {
            return null;
        }
        for (Map<String, Object> attach : attachments) {
            // The first entry with a non-empty relativeUrl is used.
            String fileUrl = (String) attach.get("relativeUrl");
            String fileName = (String) attach.get("name");
            Long attachmentId = (Long) attach.get("attPkId");

            // 文件URL不为空
            if (fileUrl != null && !fileUrl.isEmpty()) {
                // 获取文件大小
                long size = attach.get("size") != null ? Long.parseLong(attach.get("size").toString()) : 0L;
                // 获取文件类型
                String type = attach.get("type") != null ? attach.get("type").toString() : "";
                // Size is parsed from its text form, so either a numeric or a string value works.
                // A missing size becomes 0 and a missing type an empty string.
                return new MainAttachment(fileUrl, fileName, attachmentId, size, type);
            }
        }
        return null;
    }

    /**
     * 主合同附件信息封装。
     */
    private static class MainAttachment {
        /** 文件地址 */
        final String fileUrl;
        /** 显示文件名 */
        final String fileName;
        /** 文件大小(字节)，未提供时为 0 */
        final long size;
        /** 附件类型，未提供时为空串 */
        final String type;

        /** 不含文件大小和类型的构造 */
        MainAttachment(String fileUrl, String fileName, Long attachmentId) {
            // Leaves size at 0 and type empty, and an empty type fails the doc, pdf or docx check
            // in beforeDoOperation.
            this.fileUrl = fileUrl;
            this.fileName = fileName;
            this.attachmentId = attachmentId;
            this.type = "";
            this.size=0;
        }

        /** 含文件大小和类型的构造 */
        MainAttachment(String fileUrl, String fileName, Long attachmentId, Long size, String type) {
            this.fileUrl = fileUrl;
            this.fileName = fileName;
            this.attachmentId = attachmentId;
            this.type = type;
            this.size = size;
        }

        /** 附件ID */
        final Long attachmentId;


    }

    /**
     * Operation key handled by beforeDoOperation.
     */
    private static final String KEY_SC_COMPARE = "aicompare";
    private static final String MSCON_CONTRACT = "mscon_contract";
    private static final String MSCON_MODELCONTRACT = "mscon_modelcontract";
    private static final String MSCON_REVIEWTASK = "mscon_reviewtask";
    /**
     * Entity id of the dynamic review page; the compare form is given MSCON_REVIEWTASK instead.
     */
    private static final String MSCON_REVIEWTASK_DYN = "mscon_reviewtask_dynamic";
    /**
     * Form id of the modal compare dialog opened at the end of beforeDoOperation.
     */
    private static final String FORM_ID_COMPARE = "mscon_sc_compare";
    /** 附件 */
    private static final String KEY_ATTENTRY = "attentry";

}
