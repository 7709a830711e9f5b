/*
 * Backs up a temporary file as an attachment on a new "mscon_attachmanager" row tied to a bill and
 * attach key. Only the newest backups per bill and key are kept. Existing rows are loaded oldest
 * first, and a new row is then saved. The file is moved into the file service and uploaded to that
 * row's "attachment" field, and the oldest rows beyond three are deleted together with their
 * files. Failures after the save are logged at INFO and not rethrown.
 */
package kd.conc.conbs.business.service.wps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FilePathService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@Deprecated
public class TFileStorageHelper{
    private static final Log LOGGER = LogFactory.getLog(TFileStorageHelper.class);

    public static void backUpAttachment(String tempUrl, String fileName, Object pkValue, String billNo,  String attachKey, String appId){
        String saveEntity = "mscon_attachmanager";
        IDataEntityType entityType = MetadataServiceHelper.getDataEntityType("mscon_modelcontract");
        QFilter billtype = new QFilter("entitytype","=",entityType.getName());
        QFilter attachkey = new QFilter("attachkey","=",attachKey);
        QFilter billid = new QFilter("billid","=",pkValue);

        // Loaded before the new row is saved, so the count below excludes the backup being added
        // now.
        final DynamicObject[] attachments = BusinessDataServiceHelper.load(saveEntity, "id", new QFilter[]{billtype, attachkey, billid},"createtime asc");

        //先创建 附件数据表
        DynamicObject newAttachment = BusinessDataServiceHelper.newDynamicObject(saveEntity);
        newAttachment.set("number",billNo);
        newAttachment.set("billid",pkValue);
        newAttachment.set("entitytype",entityType.getName());
        newAttachment.set("attachkey",attachKey);
        newAttachment.set("createtime", new Date());

        // The saved copy returned here carries the primary key used for the upload.
        final DynamicObject[] result = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{newAttachment});

        try {
            // 保存附件的 动态对象包含了pkid
            if(result != null && result.length > 0)
            {
                DynamicObject backUp = result[0];
                Map<String, Object> fileInfo = new HashMap<>();
                fileInfo.put("name", fileName);
                String formId = entityType.getName();
                String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, pkValue, fileName, Boolean.FALSE, true);
                fileInfo.put("url", url);
                fileInfo.put("uid", AttachmentServiceHelper.generateUid());
                try{
                    String realPath = (new FilePathService()).getRealPath(url);
                    fileInfo.put("size", AttachmentServiceHelper.getFileSizeByPath(realPath));
                } catch (Exception e) {
                    // If resolving the real path or reading its size fails, a fixed size of 2048
                    // is recorded instead.
                    fileInfo.put("size", Integer.valueOf(2048));
                }
                AttachmentServiceHelper.upload(backUp.getDataEntityType().getName(), backUp.getPkValue(), "attachment", Collections.singletonList(fileInfo));
            }
            final int backUpNumber = 3;
            if(attachments != null && attachments.length > backUpNumber){
                // 需要删除的文件id
                List<Object> pkIds = new ArrayList<>(attachments.length - backUpNumber);
                // With 5 older rows, indexes 0 and 1 are removed. That leaves 3 older rows plus
                // the new one, 4 in all.
                for(int i=0; i< attachments.length - backUpNumber;i++){
                    DynamicObject attachment = attachments[i];
                    pkIds.add(attachment.getPkValue());
                }
                if(pkIds.size()>0){
                    for(Object pkId:pkIds){
                        // Attachment files are removed per row before the rows themselves are
                        // deleted in one filtered call.
                        AttachmentServiceHelper.remove(saveEntity,pkId);
                    }
                    DeleteServiceHelper.delete(saveEntity,new QFilter[]{new QFilter("id","in",pkIds)});
                }

            }
        } catch (Exception e) {
            // Only the catch covers upload and pruning errors; an exception from the save itself
            // leaves this method before the try. The new row is deleted only if a record with its
            // key exists.
            if(QueryServiceHelper.exists(saveEntity, newAttachment.getPkValue())){
                // 有错误的时候需要删除新保存的数据
                DeleteServiceHelper.delete(newAttachment.getDataEntityType(), new Object[]{newAttachment.getPkValue()});
            }
            LOGGER.info("备份文件错误：",e);
        }
    }


}
