// Stand-in for the platform's attachment panel service.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Files;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

/**
 * Attachments are bos_attachment records in the store (form, record id, panel key, uid, file
 * service path...); their files are in the file service.
 */
public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";
    private static final AtomicLong UIDS = new AtomicLong();

    public static String generateUid() {
        return "rc-upload-" + System.currentTimeMillis() + "-" + UIDS.incrementAndGet();
    }

    /** The attachments of a record's panel, as the panel lists them. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject record : Store.find(ENTITY, filters(formId, pkId, attachKey), null, -1)) {
            Map<String, Object> attachment = new HashMap<>();
            String path = record.getString("ffileid");
            Date modified = (Date) record.get("fmodifytime");
            attachment.put("attPkId", record.getPkValue());
            attachment.put("uid", record.get("fnumber"));
            attachment.put("name", record.get("fattachmentname"));
            attachment.put("type", record.get("fextname"));
            attachment.put("size", record.get("fattachmentsize"));
            attachment.put("description", record.get("fdescription"));
            attachment.put("createdate", record.get("fcreatetime") == null ? null : ((Date) record.get("fcreatetime")).getTime());
            DynamicObject creator = (DynamicObject) record.get("fcreatemen");
            attachment.put("creator", creator == null ? null : creator.get("name"));
            attachment.put("lastModified", modified == null ? null : new Timestamp(modified.getTime()));
            attachment.put("relativeUrl", path);
            attachment.put("url", UrlService.getAttachmentFullUrl(URLEncoder.encode(path, StandardCharsets.UTF_8)));
            attachment.put("previewurl", attachment.get("url"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * withTemp is ignored here: the same saved records are listed whether it is true or false.
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean withTemp) {
        return getAttachments(formId, pkId, attachKey);
    }

    /** Adds the attachments (name, uid, url of a file or a temp file, size...) to a record's panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        RequestContext context = RequestContext.get();
        for (Map<String, Object> attachment : attachments) {
            String name = String.valueOf(attachment.get("name"));
            String url = String.valueOf(attachment.get("url"));
            if (url.contains("tempfile/")) {
                url = saveTempToFileService(url, null, formId, pkId, name);
            }
            DynamicObject record = Store.create(ENTITY);
            record.set("fbilltype", formId);
            record.set("finterid", Store.key(pkId));
            record.set("fattachmentpanel", attachKey);
            record.set("fnumber", attachment.get("uid") == null ? generateUid() : String.valueOf(attachment.get("uid")));
            record.set("fattachmentname", name);
            record.set("faliasfilename", name);
            record.set("fextname", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            record.set("fattachmentsize", attachment.get("size") == null ? 0L : Long.parseLong(attachment.get("size").toString()));
            record.set("fdescription", attachment.get("description"));
            record.set("ffileid", new kd.bos.fileservice.extension.FileServiceExt().getRealPath(url));
            record.set("fcreatemen", Store.load("bos_user", context.getCurrUserId()));
            record.set("fcreatetime", new Date());
            record.set("fmodifytime", new Date());
            Store.save(record);
        }
    }

    public static void remove(String formId, Object pkId) {
        for (DynamicObject record : Store.find(ENTITY, filters(formId, pkId, null), null, -1)) {
            Store.delete(ENTITY, record.getPkValue());
        }
    }

    public static void remove(String formId, Object pkId, Object uid) {
        for (DynamicObject record : Store.find(ENTITY, filters(formId, pkId, null), null, -1)) {
            if (String.valueOf(uid).equals(record.getString("fnumber"))) {
                Store.delete(ENTITY, record.getPkValue());
            }
        }
    }

    /** The attachment record with this uid, or null. */
    public static DynamicObject getAttCreatorByUID(String uid) {
        List<DynamicObject> found = Store.find(ENTITY, new QFilter[] {new QFilter("fnumber", "=", uid)}, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        DynamicObject record = Store.load(ENTITY, attPk);
        return record == null ? null : new AttachmentDto(record.getString("ffileid"));
    }

    /** Copies a temp file into the file service and returns its path there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        return saveTempToFileService(tempUrl, appId, formId, pkId, name, false);
    }

    /**
     * appId, formId and pkId are ignored here: the copy is stored in the file service under the
     * name alone.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name, boolean deleteTemp) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String path;
        try (InputStream in = cache.getInputStream(tempUrl)) {
            path = Files.put(name, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (deleteTemp) {
            cache.remove(tempUrl);
        }
        return path;
    }

    /**
     * createNewFile is ignored here, and a null deleteTemp counts as false.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name, Boolean deleteTemp, boolean createNewFile) {
        return saveTempToFileService(tempUrl, appId, formId, pkId, name, deleteTemp != null && deleteTemp);
    }

    /**
     * createNewFile is ignored here.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name, boolean deleteTemp, boolean createNewFile) {
        return saveTempToFileService(tempUrl, appId, formId, pkId, name, deleteTemp);
    }

    /** The size of the file at a file service path; 0 when there is none. */
    public static int getFileSizeByPath(String path) {
        try {
            return (int) java.nio.file.Files.size(Files.path(path));
        } catch (IOException e) {
            return 0;
        }
    }

    public static String getEncreptURL(String url) {
        return url;
    }

    private static QFilter[] filters(String formId, Object pkId, String attachKey) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fbilltype", "=", formId));
        filters.add(new QFilter("finterid", "=", Store.key(pkId)));
        if (attachKey != null) {
            filters.add(new QFilter("fattachmentpanel", "=", attachKey));
        }
        return filters.toArray(new QFilter[0]);
    }
}
