/*
 * Copies contract documents into the platform's attachment storage and wires them into a form's
 * attachment panel rows, held in the entry named attentry. Files arrive either as relative
 * file-service paths or as temporary URLs. uploadFile or saveTempToFileService turns each one into
 * a stored file, getBdAttachment wraps the stored path in a new bd_attachment record, and that
 * record is set as fbasedataid on an attachment sub-row. saveAsNowFile swaps the main row's
 * document through the form model, while the other paths edit the DynamicObject directly;
 * backUpAttachment instead keeps copies under mscon_attachmanager records per bill and attach key
 * and prunes older ones.
 */
package kd.conc.conbs.business.helper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FilePathService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;

public class TempFileStorageHelper {

    private static final Log log = LogFactory.getLog(TempFileStorageHelper.class);
    private static final String[] SPECIAL_SYMBOLS = {"%", "=", "+"};
    private static final String[] SPECIAL_CHARACTERS = {"+", "/", "?", "%", "#", "&", "="};

    /**
     * @see 无需下载远端文件，直接传入相对路径进行上传
     */
    private static String uploadFile(String fileRelativePath, String fileName) {
        // Reads the existing file at the given relative path and uploads it again under a fresh
        // attachment file name. The name is built from the tenant, the account, a new
        // bd_attachment id and the given file name, and the path reported by upload is returned.
        // The id here only shapes the storage path, since getBdAttachment generates a separate id
        // for the record.
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream in = fileService.getInputStream(fileRelativePath);

            RequestContext requestContext = RequestContext.get();
            long attachmentId = DB.genLongId("bd_attachment");
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
                requestContext.getAccountId(), attachmentId, fileName);
            FileItem fileItem = new FileItem(fileName, pathParam, in);

            // The stream is closed once upload returns or throws.
            try (in) {
                return fileService.upload(fileItem);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            String errMsg = ResManager.loadKDString("附件保存失败。", "TempFileStorageHelper_0", "conc-conbs",
                new Object[0]);
            throw new KDBizException(errMsg + e.getMessage());
        }
    }

    /***
     *@see 将文件保存到附件面板
     * @param data 当前单据
     * @param fileUrl 文件的相对地址
     * @param sourceName 原文件名称
     * @param fileName 文件名称
     * @param view 当前视图
     */
    public static void saveAttachPanelToTempAttachField(DynamicObject data, String fileUrl, String sourceName, String fileName,
                                               IFormView view) {
        // One uid is generated for the whole call, so when several rows are filled below, all
        // their bd_attachment records share it.
        String uid = AttachmentServiceHelper.generateUid();
        String realPath = uploadFile(fileUrl, sourceName);
        // An empty or null path from upload is treated the same as a failed upload.
        if (StringUtils.isEmpty(realPath)){
            String errMsg = ResManager.loadKDString("附件保存失败。", "TempFileStorageHelper_0", "conc-conbs",
                new Object[0]);
            throw new KDBizException(errMsg );
        }
        // 2048 stays as the recorded size whenever the file-size lookup throws; that error is only
        // logged.
        int size = 2048;
        try {
            //获取字节大小
            size = AttachmentServiceHelper.getFileSizeByPath(realPath);
        } catch (Exception e) {
            log.error("文件流获取失败" + e);
        }
        // Every attentry row that has an attachment collection gets its own new bd_attachment
        // record pointing at the same uploaded path, whether or not it was already the main row,
        // and each such row is then marked main with type 2. The record type is always recorded as
        // docx, whatever the file name.
        DynamicObjectCollection dataEntity = data.getDynamicObjectCollection("attentry");
        Iterator<DynamicObject> entryIterator = dataEntity.iterator();
        while(entryIterator.hasNext()) {
            DynamicObject entry = entryIterator.next();
            DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
            if (attachmentList != null) {
                DynamicObject attach = attachmentList.addNew();
                DynamicObject fbasedataId = getBdAttachment(uid, realPath, "docx", sourceName, size);
                // The record is saved before it is linked, so fbasedataid refers to a persisted
                // bd_attachment row.
                SaveServiceHelper.save(new DynamicObject[]{fbasedataId});
                attach.set("fbasedataid", fbasedataId);
                entry.set("ismain", true);
                entry.set("atttype", "2");

                //设置附件面板真实的文件名称。
                entry.set("attachname", fbasedataId.get("name"));

                //是否显示
                entry.set("ismain", true);

                //设置上传人
                long currUserId = RequestContext.get().getCurrUserId();
                // A current user id of 0 leaves the uploader empty rather than loading a user.
                if (currUserId != 0) {
                    DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
                    entry.set("uploader", uploader);
                }
                //设置上传时间
                entry.set("uploadtime", fbasedataId.get("modifytime"));
            }
        }
    }



    /**
     * Moves a temporary file into the file service for the given bill, taking the app id from the
     * view's show parameters and the form id and primary key from the bill.
     */
    private static String saveTempAttachment(String tempUrl, String docName, DynamicObject bill, Boolean isDeleteTempFile, IFormView view) {
        String formId = bill.getDataEntityType().getName();
        Object pkValue = bill.getPkValue();
        String appId = view.getFormShowParameter().getServiceAppId();
        return AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, pkValue, docName, isDeleteTempFile, true);
    }

    /***
     *@see 替换附件面板中的主文件
     * @param data 当前单据
     * @param fbasedataId 附件对象
     * @param view 当前视图
     * @param model 当前模型
     */
    public static void saveAttachPanelToTempAttachFieldForReplace(DynamicObject data, DynamicObject fbasedataId, IFormView view, IDataModel model) {
        // Only delegates; the passed attachment record is linked as it is and is not saved here.
        saveAsNowFile(data, view, model, fbasedataId);
    }

    /***
     *@see 保存为当前文件
     * @param contract 当前单据数据
     * @param view 当前视图
     * @param model 当前模型
     * @param tempFileUrl 附件对象
     */
    private static void saveAsNowFile(DynamicObject contract, IFormView view, IDataModel model, DynamicObject tempFileUrl) {
        // Ends up holding the last attentry row flagged ismain, or null when none is flagged,
        // which decides below whether a new row is created.
        DynamicObject mainRow = null;
        DynamicObjectCollection dataEntity = contract.getDynamicObjectCollection("attentry");
        Iterator<DynamicObject> entryIterator = dataEntity.iterator();
        while(entryIterator.hasNext()) {
            DynamicObject entry = entryIterator.next();
            boolean isMain = entry.getBoolean("ismain");
            if (isMain) {
                mainRow = entry;
                //移除“附件面板原行已引用”的文档
                DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
                List<Object> fBaseDataIdList = new ArrayList<Object>();
                if (attachmentList != null && attachmentList.size() > 0) {
                    for (DynamicObject attach : attachmentList) {
                        if (attach != null) {
                            DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                            if (fbasedataid != null) {
                                fBaseDataIdList.add(fbasedataid.getPkValue());
                            }
                        }
                    }
                }
                if (fBaseDataIdList.size() > 0) {
                    // 删除附件时使用的控件
                    AttachmentEdit attachmentEdit = (AttachmentEdit) view.getControl("attachment");
                    String tableName = attachmentEdit.getTableName();
                    String formId = contract.getDataEntityType().getName();
                    AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds(formId, tableName, fBaseDataIdList.toArray(), entry.getPkValue());
                    attachmentList.clear();
                }
            }
        }

        long currUserId = RequestContext.get().getCurrUserId();

        // Refreshes the entry grid after the removals and before rows are added or edited through
        // the model.
        view.updateView("attentry");
        int mainRowIndex = -1;
        // With no main row, a new entry row is created through the model and filled with type 2,
        // the current time, the uploader, the file name and the main flag, then the attachment is
        // linked to it.
        if (mainRow == null) {
            mainRowIndex = model.createNewEntryRow("attentry");
            mainRow = ((DynamicObjectCollection) model.getValue("attentry", mainRowIndex)).get(mainRowIndex);
            //“附件面板原行”必选
            model.setValue("atttype", "2", mainRowIndex);
            //设置附件面板时间
            model.setValue("uploadtime", new Date(), mainRowIndex);
            if (currUserId != 0) {
                DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
                model.setValue("uploader", uploader, mainRowIndex);
            }
            //设置真实文件名称
            model.setValue("attachname", tempFileUrl.get("name"), mainRowIndex);
            //是否显示
            model.setValue("ismain", true, mainRowIndex);
            if (tempFileUrl != null) {
                convertSaveFileType(mainRow, tempFileUrl);
            }
        } else {
            if (tempFileUrl != null) {
                //由序号得到行索引
                int index = mainRow.getInt("seq") - 1;
                if (index >= 0) {
                    // The sub-row is added on the DynamicObject directly, while the time, uploader
                    // and name are set through the model at that index.
                    convertSaveFileType(mainRow, tempFileUrl);
                    //设置附件面板时间
                    model.setValue("uploadtime", new Date(), index);
                    if (currUserId != 0) {
                        DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
                        model.setValue("uploader", uploader, index);
                    }
                    model.setValue("attachname", tempFileUrl.get("name"), index);
                }
            }
        }
    }

    /***
     *@see 将附件对象添加到当前行的附件中
     * @param entry 当前行
     * @param tempFileUrl 附件对象
     */
    private static void convertSaveFileType(DynamicObject entry, DynamicObject tempFileUrl) {
        // Appends a sub-row to the entry's attachment collection and links the given record
        // without saving it; a row with no attachment collection is left unchanged.
        DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
        if (attachmentList != null) {
            DynamicObject attach = attachmentList.addNew();
            attach.set("fbasedataid", tempFileUrl);
        }
    }

    /**
     * 获取附件自定义类型业务对象
     */
    private static DynamicObject getBdAttachment(String uid, String url, String type, String fileName, int size) {
        // Builds an unsaved bd_attachment record with a fresh id, a random UUID as number,
        // tempfile 1, status B and the current time as createtime. The creator is loaded only for
        // a non-zero current user id, and callers save the record themselves.
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        long attachmentId = DB.genLongId("bd_attachment");
        attachment.set("id", attachmentId);
        attachment.set("name", fileName);
        attachment.set("uid", uid);
        attachment.set("url", url);
        attachment.set("type", type);
        long currUserId = RequestContext.get().getCurrUserId();
        if (currUserId != 0) {
            DynamicObject creator = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
            attachment.set("creator", creator);
        }
        attachment.set("createtime", new Date());
        attachment.set("tempfile", "1");
        attachment.set("number", UUID.randomUUID().toString());
        attachment.set("status", "B");
        attachment.set("size", size);
        return attachment;
    }

    /**
     * 设置备份数据
     *
     * @param tempUrl       文件相对路径
     * @param fileName      文件名称
     * @param bill          单据
     * @param attachKey     存储字段标记
     * @param view          当前视图
     */
    public static void backUpAttachment(String tempUrl, String fileName, DynamicObject bill, String attachKey, IFormView view) {
        // Backups are mscon_attachmanager records keyed by entity type, attach key and bill id,
        // each carrying its file in the attachment field.
        String saveEntity = "mscon_attachmanager";
        //1.先保存备份数据
        IDataEntityType entityType = bill.getDataEntityType();
        //查出之前的备份
        QFilter billtype = new QFilter("entitytype","=",entityType.getName());
        QFilter attachkey = new QFilter("attachkey","=",attachKey);
        QFilter billid = new QFilter("billid","=",bill.getPkValue());
        // 备份日期升序，查出最早的备份
        DynamicObjectCollection attachments = QueryServiceHelper.query(saveEntity,
                "id",new QFilter[]{billtype,attachkey,billid},"createtime asc");
        DynamicObject newAttachment = BusinessDataServiceHelper.newDynamicObject(saveEntity);
        // The bill-number field is read only for bill and basedata entity types; any other type
        // leaves number unset.
        if (entityType instanceof BillEntityType) {
            String billNo = ((BillEntityType) entityType).getBillNo();
            //单据编码
            newAttachment.set("number", bill.get(billNo));
        } else if (entityType instanceof BasedataEntityType) {
            String billNo = ((BasedataEntityType) entityType).getBillNo();
            //基础资料
            newAttachment.set("number", bill.get(billNo));
        }
        //单据id
        newAttachment.set("billid", bill.getPkValue());
        //单据类型
        newAttachment.set("entitytype", entityType.getName());
        newAttachment.set("attachkey", attachKey);
        newAttachment.set("createtime", new Date());
        // The backup record is saved outside the try block, so a save failure reaches the caller,
        // while every later failure is only logged.
        DynamicObject[] result = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{newAttachment});
        try {
            if (result != null && result.length > 0) {
                DynamicObject backUp = result[0];
                Map<String, Object> fileInfo = new HashMap<>();
                fileInfo.put("name",fileName);
                // The temporary file is moved into the file service with false for deleting the
                // temp copy, and the stored path is then registered as the backup's attachment.
                String url = saveTempAttachment(tempUrl, fileName, bill, false, view);
                fileInfo.put("url",url);
                fileInfo.put("uid",AttachmentServiceHelper.generateUid());
                try {
                    //分布式获取绝对url
                    FilePathService filePathService = new FilePathService();
                    String realPath = filePathService.getRealPath(url);
                    //获取字节大小
                    fileInfo.put("size",AttachmentServiceHelper.getFileSizeByPath(realPath));
                } catch (Exception e) {
                    fileInfo.put("size",2048);
                }
                AttachmentServiceHelper.upload(backUp.getDataEntityType().getName(),
                        backUp.getPkValue(), "attachment", Collections.singletonList(fileInfo));
            }
            //2.1 删除附件-只保留最近3个备份数据的附件
            //2.2 删除备份数据
            int backUpNumber = 3;
            // Removes the oldest earlier backups beyond three. With 5 earlier records, indexes 0
            // and 1 (the two oldest by createtime) go, leaving three earlier backups plus the one
            // just saved. Each record's attachments are removed first, then the records are
            // deleted in one filtered call.
            if (attachments != null && attachments.size() > backUpNumber){
                List<Object> pkIds = new ArrayList<>(attachments.size() - backUpNumber);
                for (int i = 0;i < (attachments.size() - backUpNumber ); i++){
                    DynamicObject attachment = attachments.get(i);
                    pkIds.add(attachment.get("id"));
                }
                if (pkIds.size() > 0){
                    for (Object pkId:pkIds){
                        AttachmentServiceHelper.remove(saveEntity,pkId);
                    }
                    DeleteServiceHelper.delete(saveEntity,new QFilter[]{new QFilter("id","in",pkIds)});
                }
            }
        } catch (Exception e){
            // Errors here are logged at info level and swallowed, so a failed upload can leave a
            // saved backup record with no file.
            log.info("备份文件错误：",e);
        }
    }

    /**
     * For each attachment on rows flagged ismain, copies the stored file through the
     * temporary-file cache into the file service under this bill and app. It then replaces
     * fbasedataid with a new saved bd_attachment record pointing at the new path, and the row's
     * attachname follows that record's name. Rows not flagged main are skipped.
     */
    public static void transferToStorage(DynamicObject data, String appId) {
        DynamicObjectCollection attentry = data.getDynamicObjectCollection("attentry");
        for (DynamicObject entry : attentry) {
            boolean ismain = entry.getBoolean("ismain");
            if (ismain) {
                DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
                if (attachmentList != null) {
                    for (DynamicObject attach : attachmentList) {
                        DynamicObject object = attach.getDynamicObject("fbasedataid");
                        // The original file name carries over to the copied file and its new
                        // record.
                        String fileName = object.getString("name");

                        String uid = AttachmentServiceHelper.generateUid();
                        String tempurl = uploadTempFile(object);
                        // Passes true so the temporary copy is deleted once it has been moved.
                        String url = saveTempAttachment(tempurl, AttachmentServiceHelper.generateUid(), fileName, data, true, appId);
                        FilePathService filePathService = new FilePathService();
                        String realPath = filePathService.getRealPath(url);
                        //获取字节大小
                        int size = 2048;
                        try {
                            size = AttachmentServiceHelper.getFileSizeByPath(realPath);
                        } catch (Exception e){
                            log.error(e);
                        }
                        // Unlike the five-argument overload, the creator and the time are passed
                        // in; here they are the current user and now.
                        DynamicObject fbasedataId = getBdAttachment(uid, url, "docx", fileName, size, Long.valueOf(RequestContext.get().getCurrUserId()), new Date());
                        SaveServiceHelper.save(new DynamicObject[]{fbasedataId});
                        attach.set("fbasedataid", fbasedataId);
                        entry.set("attachname", fbasedataId.get("name"));
                    }
                }
            }
        }
    }

    /**
     * 获取附件自定义类型业务对象
     */
    private static DynamicObject getBdAttachment(String uid, String url, String type, String fileName, int size, Long currUserId, Date date) {
        // Same fields as the five-argument overload, but createtime is the given date, and a null
        // or zero user id leaves creator empty.
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        long attachmentId = DB.genLongId("bd_attachment");
        attachment.set("id", attachmentId);
        attachment.set("name", fileName);
        attachment.set("uid", uid);
        attachment.set("url", url);
        attachment.set("type", type);
        if (currUserId != null && currUserId != 0) {
            DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
            attachment.set("creator", uploader);
        }
        attachment.set("createtime", date);
        attachment.set("tempfile", "1");
        attachment.set("number", UUID.randomUUID().toString());
        attachment.set("status", "B");
        attachment.set("size", size);
        return attachment;
    }

    private static String uploadTempFile(DynamicObject attachObj) {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // Looks up the stored resource path by the record's primary key, opens it and saves the
        // content into the common temporary-file cache under the record's name. It returns the
        // full temp URL, with 600 passed as the last cache argument.
        String resourcePath = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(attachObj.getPkValue()).getResourcePath();
        InputStream inputStream = fs.getInputStream(resourcePath);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachObj.getString("name"), inputStream, 600);
    }

    private static String saveTempAttachment(String tempUrl, String uid, String docName, DynamicObject bill, Boolean isDeleteTempFile, String appId) {
        // Same call as the view-based overload, with the app id given directly instead of read
        // from the view.
        String formId = bill.getDataEntityType().getName();
        Object pkValue = bill.getPkValue();
        return AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, pkValue, docName, isDeleteTempFile, true);
    }
}
