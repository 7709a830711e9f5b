/*
 * Copies attachment files by reading each file's stream from the attachment file service,
 * uploading it under a new path, and writing a new attachment record that points at the upload.
 * copyFileAToB passes a bill's attachment list to copyFileToBillByPk, which builds
 * "bos_attachment" records. copyContEntryAttachmentAToB uses copyBdAttachment to create
 * "bd_attachment" copies and links one of them into the main row of a target attachment entry.
 * Every opened stream is closed in a finally block, and an empty upload path produces no record.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;

/***
 * 文件存储处理方法。<br/>
 * 对文件进行复制的使用的是直接存文件流的方式。<br/>
 *
 */
public class FileStorageHandleHelper {


    /***
     * 以对象存储的方式，将A对象的附件复制到B。<br/>
     * @param appId 参数appid
     * @param sourceBillType 源单类型
     * @param sourceBillId 源单id
     * @param sourceAttachKey 源单附件标识
     * @param destinationBillType 目标单类型
     * @param destinationBillId 目标单id
     * @param destinationAttachKey 目标单附件标识
     */
    public static void copyFileAToB(String appId, String sourceBillType, Object sourceBillId, String sourceAttachKey, String destinationBillType, Object destinationBillId, String destinationAttachKey){
        // The maps returned here supply the keys that copyFileToBillByPk reads: "attPkId", "uid",
        // "name", "size", "lastModified" and "description".
        List<Map<String, Object>> sourceFileList = AttachmentServiceHelper.getAttachments(sourceBillType, sourceBillId, sourceAttachKey);
        copyFileToBillByPk(destinationBillType, destinationBillId, destinationAttachKey, sourceFileList, appId);
    }

    /**
     * 以对象存储的方式，根据主键和附件信息，将附件批量保存到指定单据上
     * @param formId 动态表单标识
     * @param pkId 主键
     * @param attachKey 附件面板标识
     * @param attachments 附件数据
     * @param appId appId
     */
    public static void copyFileToBillByPk(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments, String appId){
        if(pkId != null){
            // The key is turned into text, so "FInterID" receives a string; for example, Long 1001
            // becomes "1001".
            pkId = pkId + "";
        }
        List<DynamicObject> attachmentFileList = new ArrayList<>();

        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_attachment");
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for(Map<String, Object> attach : attachments ){
            // "attPkId" and "size" are cast to Long, so a map holding another numeric type throws
            // ClassCastException. The source record is reloaded by attPkId only to read its stored
            // "FFileId" path.
            Long attPkId  = (Long) attach.get("attPkId");
            String uid = String.valueOf(attach.get("uid"));
            String fileName = String.valueOf(attach.get("name"));
            Long fileSize = (Long)attach.get("size");
            String fExtName = (String)attach.get("name");
            // 生成附件uid
            String newUid = AttachmentServiceHelper.generateUid();
            DynamicObject oldAttachment = BusinessDataServiceHelper.loadSingle(attPkId, "bos_attachment");
            String fileRelativePath = oldAttachment.getString("FFileId");
            InputStream in = fileService.getInputStream(fileRelativePath);
            // 参数生成附件文件名,将文件复制保存
            RequestContext requestContext = RequestContext.get();
            // The storage path is built from tenant, account, appId, form id, the source uid and
            // the file name. It uses the source attachment's uid, not newUid.
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), appId, formId, uid, fileName);
            FileItem fileItem = new FileItem(fileName, pathParam, in);
            String filePath;
            try {
                // The finally block closes the source stream whether the upload succeeds or
                // throws. An exception from the upload still propagates and ends the loop, and
                // since saving happens after the loop, no copy from this call is saved.
                filePath = fileService.upload(fileItem);
            } finally {
                closeQuietly(in);
            }

            if( !StringUtils.isEmpty(filePath) ){
                DynamicObject newAttachment = new DynamicObject(mainType);
                // 给新的对象赋值，主键需要赋值
                long newAttachmentId = DB.genLongId("bd_attachment");
                newAttachment.set("id", newAttachmentId);
                newAttachment.set("FNUMBER", newUid);
                newAttachment.set("FBillType", formId);
                newAttachment.set("FInterID", pkId);
                // 修改时间
                Timestamp lastModified = (Timestamp)attach.get("lastModified");
                if(lastModified != null){
                    newAttachment.set("FModifyTime", new Date(lastModified.getTime()));
                } else{
                    newAttachment.set("FModifyTime", new Date());
                }
                // 上传人
                long currUserId = RequestContext.get().getCurrUserId();// 上传附件的真实用户
                // When the current user id is 0, no user is loaded and the creator field stays
                // unset.
                if(currUserId != 0 ) {
                    DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
                    newAttachment.set("FCREATEMEN", uploader);
                }
                // 上传时间
                newAttachment.set("fcreatetime", new Date());

                newAttachment.set("FaliasFileName", fileName);
                newAttachment.set("FAttachmentName", fileName);
                // The extension is the text after the last dot; for example, "report.pdf" gives
                // "pdf". A name with no dot has lastIndexOf -1, so the whole name is kept.
                newAttachment.set("FExtName", fExtName !=null ? fExtName.substring(fExtName.lastIndexOf('.') + 1) : "");
                newAttachment.set("FATTACHMENTSIZE", fileSize);
                newAttachment.set("fattachmentpanel", attachKey);
                newAttachment.set("fdescription", attach.get("description"));
                newAttachment.set("FFileId", filePath);

                attachmentFileList.add(newAttachment);
            }
        }
        // All copies are saved together in one call, and only when at least one upload returned a
        // path.
        if(! CollectionUtils.isEmpty(attachmentFileList)){
            DynamicObject[] attachmentFileArray = new DynamicObject[attachmentFileList.size()];
            attachmentFileList.toArray(attachmentFileArray);

            SaveServiceHelper.save(attachmentFileArray);
        }
    }

    /**
     * 将源数据附件分录中主附件复制到目标数据的附件分录上
     * @param sourceData 原始数据
     * @param nowData 目前数据
     * @param attachKey 附件分录标识
     */
    public static void copyContEntryAttachmentAToB(DynamicObject sourceData, DynamicObject nowData, String attachKey){
        DynamicObject fbasedataId = null;
        // The source main row is the last row flagged "ismain" (see getMainContInfo). If there is
        // none, nothing is copied.
        DynamicObject sourceMainRow = getMainContInfo(sourceData, attachKey);
        if(sourceMainRow == null){
            return;
        }

        DynamicObjectCollection attentry = nowData.getDynamicObjectCollection(attachKey);
        DynamicObjectCollection beforeAttachmentList = sourceMainRow.getDynamicObjectCollection("attachment");

        if(beforeAttachmentList != null ){
            // Every file in the source main row is copied and saved, but fbasedataId ends up
            // holding only the copy of the last file.
            for(DynamicObject attach : beforeAttachmentList){
                DynamicObject object = attach.getDynamicObject("fbasedataid");
                fbasedataId = FileStorageHandleHelper.copyBdAttachment(object);
            }
        }

        DynamicObject nowMainRow = getMainContInfo(nowData, attachKey);
        boolean flag = true;
        // If the target already has a main row with attachment items, each item is pointed at the
        // new copy, the row name is updated, and flag turns false so no new row is added. If that
        // row's collection is empty, flag stays true and a new main row is appended as well.
        if(fbasedataId != null && nowMainRow != null ){
            DynamicObjectCollection afterAttachmentList = nowMainRow.getDynamicObjectCollection("attachment");
            if(afterAttachmentList != null ){
                for(DynamicObject attach : afterAttachmentList){
                    attach.set("fbasedataid", fbasedataId);
                    nowMainRow.set("attachname", fbasedataId.get("name"));
                    flag =false;
                }
            }
        }

        if(fbasedataId != null && flag ){
            DynamicObject object = attentry.addNew();
            // seq is the collection size after addNew, so with two existing rows the new row gets
            // seq 3. ismain true and atttype "2" mark it as the main row.
            object.set("seq",attentry.size());
            object.set("attachname", fbasedataId.get("name"));
            object.set("ismain",true);
            object.set("atttype","2");
            DynamicObject mainContInfo = getMainContInfo(sourceData, attachKey);
            if(mainContInfo != null){
                object.set("attachcomment",mainContInfo.getString("attachcomment"));
            }
            long currUserId = RequestContext.get().getCurrUserId();// 上传附件的真实用户
            if(currUserId != 0 ) {
                DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
                object.set("uploader", uploader);
            }

            object.set("uploadtime",new Date());

            DynamicObjectCollection attachmentField = object.getDynamicObjectCollection("attachment");
            if(attachmentField != null ){
                DynamicObject attach = attachmentField.addNew();
                attach.set("fbasedataid",fbasedataId);
            }
        }

    }

    /**
     * Scans every row and keeps the last one whose "ismain" is true. Returns null when no row is
     * flagged.
     */
    private static DynamicObject getMainContInfo(DynamicObject data, String attachKey){

        DynamicObjectCollection attentry = data.getDynamicObjectCollection(attachKey);

        DynamicObject mainRow = null;
        for(DynamicObject entry : attentry){
            boolean ismain = entry.getBoolean("ismain");
            if(ismain){
                mainRow = entry;
            }

        }
        return mainRow;


    }

    /***
     * 复制附件文件并生成新的附件对象
     * @param attachment 附件对象
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject copyBdAttachment(DynamicObject attachment) {
        // A null attachment returns null without touching storage. Otherwise the file is read from
        // the source's "url" field.
        if(attachment == null ){
            return null;
        }

        try{
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            String fileName = attachment.getString("name");
            String fileRelativePath = attachment.getString("url");
            InputStream in = fileService.getInputStream(fileRelativePath);
            // 参数生成附件文件名,将文件复制保存
            RequestContext requestContext = RequestContext.get();

            // bdId is used only to build the storage path. getBdAttachment generates a separate id
            // for the record itself.
            long bdId = DB.genLongId("bd_attachment");
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                    bdId ,fileName);
            FileItem fileItem = new FileItem(fileName, pathParam, in);
            String filePath;
            try {
                filePath = fileService.upload(fileItem);
            } finally {
                closeQuietly(in);
            }

            DynamicObject newAttachment = null;
            // An empty upload path leaves newAttachment null, so nothing is saved and null is
            // returned.
            if( !StringUtils.isEmpty(filePath) ){
                newAttachment = getBdAttachment(filePath, attachment);
                SaveServiceHelper.save(new DynamicObject[] { newAttachment });
            }

            return newAttachment;
        }catch(Exception e){
            String info = ResManager.loadKDString("文件复制失败。","FileStorageHandleHelper_0","conc-conbs",new Object[0]);
            throw new KDBizException( info + e.getMessage());
        }
    }

    /**
     * Closing errors are ignored so they cannot hide the result or the exception of the upload.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Builds an unsaved "bd_attachment" that copies name, type and size from the source. It gets a
     * fresh uid, a random UUID number, status "B" and tempfile "1". The creator is loaded from the
     * current user id without a zero check.
     */
    private static DynamicObject getBdAttachment(String url, DynamicObject attach){
        String uid = AttachmentServiceHelper.generateUid();
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        long attachmentId = DB.genLongId("bd_attachment");
        attachment.set("id", attachmentId);
        attachment.set("name", attach.getString("name"));
        attachment.set("uid", uid);
        attachment.set("url",url);
        attachment.set("type", attach.getString("type"));
        // 上传附件的真实用户
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
        attachment.set("creator", uploader);
        attachment.set("createtime", new Date());
        attachment.set("tempfile", "1");
        attachment.set("number", UUID.randomUUID().toString());
        attachment.set("status", "B");
        attachment.set("size", attach.getString("size"));

        return attachment;
    }
}
