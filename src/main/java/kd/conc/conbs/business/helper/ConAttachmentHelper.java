/*
 * Copies attachment files between bills and temporary attachment fields. Content is read from the
 * attachment file service and put into the temp file cache to get a URL, then registered or
 * uploaded. copyToTempAttachmentField goes through copyToCache and genTempUrl to get that URL, and
 * genTempAttachmentField saves a field attachment tied to a page id. persistTempAttachmentField
 * then passes that page id with a primary key to saveTempAttachments. copyAttachments copies bill
 * to bill: it caches each source file, stores it under the target form, gives it a new uid and
 * uploads the batch at the end; removeAttachments deletes the target's attachments by uid.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.StringUtils;

/**
 * 附件辅助类
 *
 */
public class ConAttachmentHelper {

    private static final Log log = LogFactory.getLog(ConAttachmentHelper.class);
    /**
     * Upper bound that buildAttachmentNames compares the joined length plus the next name against
     * before appending an ellipsis.
     */
    private static final int MAX_ATTACHMENT_NAME_LENGTH = 500;
    /**
     * Temp cache lifetime in seconds used by genTempUrl, here 1800; copyAttachments uses its own
     * 7200 instead.
     */
    private static final int DEFAULT_TEMP_SECOND = 30 * 60;

    /**
     * 将单据文件复制到自己的附件属性
     *
     * @param originAttachment
     *  原始文件 dy: mdr_attachment
     * @param targetEntityName 目标singleBase
     * @param targetPageId pageId
     * @param attKey 关联的附件属性名
     * @return dy: mdr_attachment
     */
    public static DynamicObject copyToTempAttachmentField(DynamicObject originAttachment, String targetEntityName, String targetPageId, String attKey) {
        // The name is used both as the cache file name and as the new attachment name; the source
        // file is read from its "url" property.
        String fileName = originAttachment.getString("name");
        String tempUrl = copyToCache(fileName, originAttachment.getString("url"));
        // Passes 0L as entity id, so the new attachment's billPkId is "0" until the page's temp
        // attachments are persisted with a real key.
        return genTempAttachmentField(targetEntityName, 0L, targetPageId, attKey,
                fileName, originAttachment.getInt("size"), originAttachment.getString("type"), tempUrl);
    }

    /**
     * 将文件复制到自己的附件属性
     *
     * @param originAttachment
     *  原始文件
     * @param targetEntityName 目标singleBase
     * @param targetPageId pageId
     * @param attKey 关联的附件属性名
     * @return dy: mdr_attachment
     */
    public static DynamicObject copyToTempAttachmentField(Map<String, Object> originAttachment, String targetEntityName, String targetPageId, String attKey) {
        String fileName = (String) originAttachment.get("name");
        // The map form carries the file path under "relativeUrl" rather than "url".
        String tempUrl = copyToCache(fileName, (String )originAttachment.get("relativeUrl"));
        // A missing size becomes 0 on the next line; a present value must be a Long for this cast.
        Long size = (Long)originAttachment.get("size");
        return genTempAttachmentField(targetEntityName, 0L, targetPageId, attKey,
                fileName, size == null ? 0 : size.intValue(), (String)originAttachment.get("type"), tempUrl);
    }

    /**
     * 得到当前多附件的名称，规则为 名称1_名称2_...
     * 如果超长，加...
     *
     * @param attachmentList
     * @return
     */
    public static String buildAttachmentNames(DynamicObjectCollection attachmentList){
        // Plain "_" separator with no prefix or suffix; an empty collection yields "".
        StringJoiner joiner = new StringJoiner("_", "","");
        for(DynamicObject baseData : attachmentList){
            // Each row is a base-data link whose "fbasedataid" holds the actual attachment record.
            DynamicObject attachment = baseData.getDynamicObject("fbasedataid");
            String name = attachment.getString("name");
            // A null name also stops the loop with "...". The check counts the joined text plus
            // the new name but not the separator, e.g. 495 chars joined and a 10-char name gives
            // 505 >= 500, so "..." is added and no further names are read.
            if(name == null || joiner.length() + name.length() >= MAX_ATTACHMENT_NAME_LENGTH){
                return joiner.add("...").toString();
            }
            joiner.add(name);
        }
        return joiner.toString();
    }


    /**
     * 把一个文件放到缓存，生成一个临时地址
     *
     * @param in
     * @param fileName
     * @return
     */
    public static String genTempUrl(InputStream in, String fileName) {
        // Stores the stream under fileName with DEFAULT_TEMP_SECOND expiry and returns the cache
        // URL; the caller keeps ownership of the stream and closes it.
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, in, DEFAULT_TEMP_SECOND);
    }

    /**
     * 生成mdr_attachment
     * @param entityName 单据名
     * @param entityId
     * @param pageId
     * @param attachmentField 附件所属的附件属性字段名
     * @param fileName 文件名
     * @param type 文件类型
     * @param size 文件大小
     * @param tempUrl 文件请求路径, 可以用genTempUrl生成
     * @return mdr_attachment
     */
    public static DynamicObject genTempAttachmentField(String entityName, Long entityId, String pageId, String attachmentField,
                                                       String fileName, int size, String type, String tempUrl) {
        // saveAttachments takes a list of maps, so a single-entry list is built with the keys the
        // field service reads.
        List<Map<String, Object>> attachmentList = new ArrayList<>();
        Map<String, Object> attachmentMap = new HashMap<>();
        attachmentMap.put("name", fileName);
        attachmentMap.put("size", size);
        attachmentMap.put("status", "success");
        attachmentMap.put("type", type);
        // A fresh uid per call, so copying the same file twice gives two distinct attachments.
        attachmentMap.put("uid", AttachmentServiceHelper.generateUid());
        attachmentMap.put("url", tempUrl);
        attachmentMap.put("entityNum", entityName);
        // A null entity id is sent as an empty string rather than "null".
        attachmentMap.put("billPkId", entityId == null ? "" :entityId.toString());
        attachmentMap.put("attKey", attachmentField);
        attachmentMap.put("client", "web");
        attachmentList.add(attachmentMap);
        List<DynamicObject> attachments = AttachmentFieldServiceHelper.saveAttachments(entityName, pageId, attachmentList);

        // Returns the first saved attachment, or null when the service returns none.
        return attachments.stream().findFirst().orElse(null);
    }

    /**
     * 把暂存的附件持久化
     *
     * @param entityId
     * @param pageId
     */
    public static void persistTempAttachmentField(Long entityId, String pageId){
        // Holds the page id whose temp attachments are bound to PkId; the service receives these
        // parameters as one JSON string.
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("PkId", entityId);
        paramMap.put("PageId", pageId);
        AttachmentFieldServiceHelper.saveTempAttachments(
                SerializationUtils.toJsonString(paramMap));
    }


    /**
     * Opens the stored file at path and caches it under fileName; try-with-resources closes the
     * stream after caching, and any IOException, including one on close, is reported as "file not
     * exists".
     */
    public static String copyToCache(String fileName, String path) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = fileService.getInputStream(path)){
            return genTempUrl(in, fileName);
        } catch (IOException e) {
            throw new KDBizException("file not exists");
        }
    }

    /**
     * 获取附件的服务器 absolutePath  路径
     * url 为 http 开头请求路由
     * @param attachment mdr_attachment
     * @return serverPath
     */
    public static String getAttachmentFieldRealPath(DynamicObject attachment) {
        // A "url" starting with "http" is a request route, not a storage path, so the resource
        // path is fetched by the attachment's primary key; any other value is returned as is.
        String path = attachment.getString("url");
        if (path.startsWith("http")) {
            AttachmentDto attachmentDto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(attachment.getPkValue());
            path = attachmentDto.getResourcePath();
        }
        return path;
    }

    /**
     * 根据单据类型、单据ID、附件字段信息，删除附件。
     *
     * @param targetFormId 目标表单ID
     * @param targetPkId 目标主键ID
     * @param tarAttachKey 目标附件字段key
     */
    public static void removeAttachments(String targetFormId, Object targetPkId, String tarAttachKey) {
        // Any missing form id, key or field key makes this a silent no-op.
        if (StringUtils.isEmpty(targetFormId) || targetPkId == null || StringUtils.isEmpty(tarAttachKey)) {
            return;
        }

        // Each listed attachment is removed by its uid, one call per attachment.
        List<Map<String, Object>> tgtAttachments =
                AttachmentServiceHelper.getAttachments(targetFormId, targetPkId, tarAttachKey);
        if (tgtAttachments == null || tgtAttachments.isEmpty()) {
            return;
        }
        for (Map<String, Object> attachItem : tgtAttachments) {
            AttachmentServiceHelper.remove(targetFormId, targetPkId, attachItem.get("uid"));
        }
    }

    /**
     * 根据单据类型、单据ID、附件字段信息，复制附件的方法。
     *
     * @param srcFormId 源表单ID
     * @param srcPkId 源主键ID
     * @param srcAttachKey 源附件字段key
     * @param targetFormId 目标表单ID
     * @param targetPkId 目标主键ID
     * @param tarAttachKey 目标附件字段key
     */
    public static void copyAttachments(String srcFormId, Object srcPkId, String srcAttachKey, String targetFormId,
                                       Object targetPkId, String tarAttachKey) {
        // A null remark leaves every copied description unchanged.
        copyAttachments(srcFormId, srcPkId, srcAttachKey, targetFormId,
                targetPkId, tarAttachKey, null);
    }

    /**
     * 根据单据类型、单据ID、附件字段信息，复制附件的方法。
     *
     * @param srcFormId 源表单ID
     * @param srcPkId 源主键ID
     * @param srcAttachKey 源附件字段key
     * @param targetFormId 目标表单ID
     * @param targetPkId 目标主键ID
     * @param tarAttachKey 目标附件字段key
     * @param appendRemark 拷贝的附件都会追加一个备注
     */
    public static void copyAttachments(String srcFormId, Object srcPkId, String srcAttachKey, String targetFormId,
                                       Object targetPkId, String tarAttachKey, String appendRemark) {
        // Returns silently, with no log, if any source or target argument is missing.
        if (StringUtils.isEmpty(srcFormId) || srcPkId == null || StringUtils.isEmpty(srcAttachKey)
                || StringUtils.isEmpty(targetFormId) || targetPkId == null || StringUtils.isEmpty(tarAttachKey)) {
            return;
        }

        // Declared outside the loop so the finally block can close a stream still open if an
        // exception occurs between opening and the explicit close.
        InputStream inputStream = null;

        log.info("AttachmentsHelper:开始拷贝附件");

        try {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId, srcAttachKey);
            if (attachments == null || attachments.isEmpty()) {
                return;
            }
            // Reserves one id per source attachment in one call; count walks them in loop order to
            // build the new uids.
            long[] uidList = DB.genLongIds("bos_attachment", attachments.size());
            int count = 0;
            for (Map<String, Object> attachItem : attachments) {
                // Finds the attachment record by uid to get its primary key, from which the stored
                // resource path is resolved.
                DynamicObject obj = AttachmentServiceHelper.getAttCreatorByUID((String) attachItem.get("uid"));
                AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(obj.getPkValue());
                String resourcePath = attachmentDto.getResourcePath();
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                FileService fs = FileServiceFactory.getAttachmentFileService();
                inputStream = fs.getInputStream(resourcePath);
                // 过期时间为7200秒
                String tempUrl = cache.saveAsUrl((String) attachItem.get("name"), inputStream, 7200);
                // Closed right after caching and set to null so the finally block does not close
                // it again.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("AttachmentsHelper:输入流关闭异常：" + e.getMessage());
                }
                inputStream = null;
                // An empty URL from the cache counts as a failed cache write.
                if (StringUtils.isEmpty(tempUrl)) {
                    throw new KDBizException(ResManager.loadKDString("附件存储缓存失败。", "ConAttachmentHelper_0", "conc-conbs", new Object[0]));
                }

                // 加密
                tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
                log.info("AttachmentsHelper:存储文件至缓存");

                // 存储在服务器
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetFormId);
                // The target form's app id is passed along when the cached file is saved to the
                // file service under the target form and key.
                String appId = dataEntityType.getAppId();
                String name = (String) attachItem.get("name");
                String path = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, targetFormId, targetPkId, name);
                // An empty path from saveTempToFileService counts as a failed store.
                if (StringUtils.isEmpty(path)) {
                    throw new KDBizException(ResManager.loadKDString("附件上传服务器失败。", "ConAttachmentHelper_1", "conc-conbs", new Object[0]));
                }

                log.info("AttachmentsHelper:存储文件至服务器");

                // 维护附件和文件的关系
                attachItem.put("uid", "rc-upload-" + uidList[count++]);
                attachItem.put("url", path);
                attachItem.put("lastModified", System.currentTimeMillis());
                // 追加备注
                if (StringUtils.isNotEmpty(appendRemark)) {
                    // The remark is prepended: remark "X" and description "Y" become "XY"; a
                    // missing or empty description becomes just the remark.
                    Object description = attachItem.get("description");
                    if (description == null || StringUtils.isEmpty((String) description)) {
                        attachItem.put("description", appendRemark);
                    } else {
                        attachItem.put("description", appendRemark + description);
                    }
                }
            }

            // Upload happens once after the loop, so a failure on any attachment uploads none of
            // them; files stored in earlier iterations are not removed here.
            AttachmentServiceHelper.upload(targetFormId, targetPkId, tarAttachKey, attachments);
            log.info("AttachmentsHelper:维护附件和文件的关系，附件拷贝完毕");
        } catch (Exception e) {
            log.error("AttachmentsHelper:拷贝文件错误：" + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("附件拷贝失败。", "ConAttachmentHelper_2", "conc-conbs", new Object[0]));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("AttachmentsHelper:输入流关闭异常：" + e.getMessage());
                }
            }
        }
    }

}
