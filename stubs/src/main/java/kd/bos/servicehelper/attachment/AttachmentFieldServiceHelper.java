// Stand-in for the platform's attachment field service.
package kd.bos.servicehelper.attachment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.url.UrlService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.host.Store;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * An attachment field's files are bd_attachment records in the store (name, uid, url = the file's
 * download url, size, type...).
 */
public class AttachmentFieldServiceHelper {
    private static final String ENTITY = "bd_attachment";

    /** Saves each attachment (its temp file copied into the file service) as a bd_attachment record. */
    public static List<DynamicObject> saveAttachments(String formId, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            String name = String.valueOf(attachment.get("name"));
            String url = String.valueOf(attachment.get("url"));
            url = url.contains("tempfile/") ? AttachmentServiceHelper.saveTempToFileService(url, null, formId, null, name)
                    : FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
            DynamicObject record = Store.create(ENTITY);
            record.set("name", name);
            record.set("uid", attachment.get("uid") == null ? AttachmentServiceHelper.generateUid() : attachment.get("uid"));
            record.set("url", UrlService.getAttachmentFullUrl(URLEncoder.encode(url, StandardCharsets.UTF_8)));
            record.set("size", attachment.get("size"));
            record.set("type", attachment.get("type"));
            record.set("creator", Store.load("bos_user", RequestContext.get().getCurrUserId()));
            record.set("createtime", new Date());
            record.set("status", "B");
            Store.save(record);
            saved.add(Store.load(ENTITY, record.getPkValue()));
        }
        return saved;
    }

    /** Saves a page's pending temp attachments; this stand-in saves them at once, so none are pending. */
    public static void saveTempAttachments(String param) {
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        DynamicObject record = Store.load(ENTITY, attPk);
        return record == null ? null : new AttachmentDto(FileServiceExtFactory.getAttachFileServiceExt().getRealPath(record.getString("url")));
    }

    /**
     * uid is ignored here: the record is found by attPk alone, and a missing record is skipped
     * silently.
     */
    public static void rename(String uid, String name, String attPk) {
        DynamicObject record = Store.load(ENTITY, attPk);
        if (record != null) {
            record.set("name", name);
            Store.save(record);
        }
    }

    /**
     * formId, tableName and pkId are ignored here: the records are deleted by their ids alone.
     */
    public static void removeAttachmentsByAttPkIds(String formId, String tableName, Object[] attPkIds, Object pkId) {
        Store.delete(ENTITY, attPkIds);
    }

    /**
     * entryIds, source and check are ignored here: no check is made before the records are
     * deleted.
     */
    public static void batchRemoveAtt(String formId, String tableName, Object[] attPkIds, Object[] entryIds,
            AttachmentRemoveSource source, boolean check) {
        Store.delete(ENTITY, attPkIds);
    }
}
