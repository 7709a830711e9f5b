/*
 * Converts a PDF held in the temp file cache into a DOCX with Aspose.PDF and attaches the result
 * to a record's attachment panel. The static initializer loads the Aspose license once, when the
 * class is loaded. transformPdf2WordLocal checks the license, copies the cached PDF to a local
 * temp file and saves a DOCX temp file. It then hands a stream of the DOCX to
 * saveWordFile2Attchment, which puts it back into the temp cache and calls uploadWordFile to store
 * it in the file service and bind it to the record. Conversion and upload failures are logged and
 * rethrown as KDBizException with localized messages; the Base64 helpers are not used along this
 * path.
 */
package kd.conc.conbs.business.helper;

import com.aspose.pdf.DocSaveOptions;
import com.aspose.pdf.Document;
import com.aspose.pdf.License;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.commons.io.FileUtils;

/**
 * 合同操作-文件转换
 */
public class ContractPdf2WordHelper {
    private static Log logger = LogFactory.getLog(ContractPdf2WordHelper.class);

    static {
        // loadLicence logs its failures instead of throwing, so the class still loads without a
        // license and each conversion checks Document.isLicensed itself.
        loadLicence();
    }

    /**
     * 调用本地PDF转Word服务
     *
     * @param pdfUrl             PDF文件临时地址
     * @param fileName           PDF文件名称
     * @param attachmentPanelKey 附件面板标识
     * @param entity             实体名称
     * @return 附件信息列表
     */
    public static List<Map<String, Object>> transformPdf2Word(String pdfUrl,String fileName, String attachmentPanelKey,String entity){
        // Delegates to the local conversion with the same arguments.
        return transformPdf2WordLocal(pdfUrl, fileName,attachmentPanelKey, entity);
    }

    /**
     * 调用本地PDF转Word服务
     *
     * @param pdfUrl             PDF文件临时地址
     * @param fileName           PDF文件名称
     * @param attachmentPanelKey 附件面板标识
     * @param entity             实体名称
     * @return 附件信息列表
     */
    public static List<Map<String, Object>> transformPdf2WordLocal(String pdfUrl,String fileName, String attachmentPanelKey,String entity){
        logger.info("【PDF2word】,url:{},fileName:{}", pdfUrl,fileName);

        // 1.校验asposeLicense
        if (!Document.isLicensed()) {
            // This fires when loadLicence could not register the license at class load, because
            // that method only logs the problem.
            throw new KDBizException(ResManager.loadKDString("加载Aspose.PDF.Java许可失败。", "ContractPdf2WordHelper_5", "conc-conbs", new Object[0]));
        }
        // 2.读取PDF文件
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // pdfUrl is the key of the PDF in the temp file cache; this stream is closed in the
        // finally block.
        InputStream inputStream = tempFileCache.getInputStream(pdfUrl);
        InputStream is = null;
        try {
            // 3.保存pdf到临时文件
            Path tmpPdfFilePath = Files.createTempFile("", ".pdf");
            File tmpPdfFile = tmpPdfFilePath.toFile();
            FileUtils.copyToFile(inputStream,tmpPdfFile);
            logger.info("【PDF2word】 service save pdf file:{}", tmpPdfFile.getAbsolutePath());

            // 用Document加载PDF
            Document pdfDocument = new Document(tmpPdfFile.getCanonicalPath());

            // 将PDF文档转换为Word格式
            DocSaveOptions saveOptions = new DocSaveOptions();
            saveOptions.setFormat(DocSaveOptions.DocFormat.DocX);

            // The extension is replaced after the last dot, so "a.b.pdf" becomes "a.b.docx". A
            // name without a dot makes substring receive -1 and throw, which the generic catch
            // turns into the conversion-failed message.
            String preName = fileName.substring(0, fileName.lastIndexOf(".")) + ".docx";
            Path tmpDocxFilePath = Files.createTempFile("", ".docx");

            File tmpDocxFileItem = tmpDocxFilePath.toFile();
            String tmpDocxFile = tmpDocxFileItem.getAbsolutePath();
            pdfDocument.save(tmpDocxFile, saveOptions);
            // The document is closed before the DOCX file is read for upload.
            pdfDocument.close();

            logger.info("【PDF2word】 service save transform docx file:{}", tmpDocxFile);

            // 4.上传转换后的Word文档到附件字段
            String uid ="rc-upload-" + DB.genLongIds("bos_attachment", 1)[0];
            long id = DB.genGlobalLongId();

            is = getFileInputStream(tmpDocxFile);
            // The size is read from the DOCX on disk and stored as the attachment's size.
            long size = Files.size(Paths.get(tmpDocxFile));

            List<Map<String, Object>> attament = saveWordFile2Attchment(uid, entity, id, is, preName, size, attachmentPanelKey);
            logger.info("【PDF2word】 service transform pdf to word success,attachment:{}", attament);
            Files.deleteIfExists(tmpDocxFilePath);
            Files.deleteIfExists(tmpPdfFilePath);

            return attament;
        } catch (IOException e) {
            logger.error("【PDF2word】 service transform pdf to word failed,error msg:{}", e.getMessage());
            throw new KDBizException(ResManager.loadKDString("保存临时附件文件失败。", "ContractPdf2WordHelper_0", "conc-conbs", new Object[0]));
        }catch (KDBizException e){
            throw e;
        } catch (Exception ex) {
            logger.error("【PDF2word】 service transform pdf to word failed,error msg:{}", ex.getMessage());
            throw new KDBizException(ResManager.loadKDString("调用PDF转Word服务失败。", "ContractPdf2WordHelper_1", "conc-conbs", new Object[0]));
        } finally {
            if (is != null) {
                safeClose(is);
            }
            if (inputStream != null) {
                safeClose(inputStream);
            }
        }
    }

    /**
     * 保存Word文件到附件字段
     */
    public static List<Map<String, Object>> saveWordFile2Attchment(String uid, String entity, Object pk, InputStream inputStream, String fileName, long fileSize, String attachKey) {
        // attachItem becomes the attachment entry: name, uid and size are set here, and
        // lastModified and url are added in uploadWordFile.
        Map<String, Object> attachItem = new HashMap<>();
        List<Map<String, Object>> result = new ArrayList<>(0);
        attachItem.put("name", fileName);
        attachItem.put("uid", uid); // 附件的唯一标识
        String tempUrl = null;
        try {
            attachItem.put("size", fileSize);
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The DOCX stream is copied into the temp cache under the file name, with 600 as the
            // timeout argument; the returned full URL is what uploadWordFile reads from.
            tempUrl = cache.saveAsFullUrl((String) attachItem.get("name"), inputStream, 600);
            logger.info("【PDF2word】 service save attachment temp url : {}", tempUrl);
            result = uploadWordFile(attachItem, tempUrl, entity, pk, fileName, attachKey);
        } catch (Exception e) {
            logger.error("【PDF2word】 service save attachment failed,error msg:{}", e.getMessage());
            throw new KDBizException(ResManager.loadKDString("保存临时附件文件失败。", "ContractPdf2WordHelper_0", "conc-conbs", new Object[0]));
        } finally {
            // The caller's stream is closed here even on failure, so the caller's own close in its
            // finally block is a second close.
            try {
                if (inputStream != null) {
                    safeClose(inputStream);
                }
            } catch (Exception e) {
                logger.error("【PDF2word】 service save attachment failed,error msg:{}", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Close errors are logged rather than thrown, so cleanup in finally blocks cannot replace the
     * exception already in flight.
     */
    public static void safeClose(InputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Returns the panel's full attachment list after the upload, not just the new entry.
     */
    public static List<Map<String, Object>> uploadWordFile(Map<String, Object> attachItem, String tempUrl, String entity, Object pk, String fileName, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        try {
            attachItem.put("lastModified", System.currentTimeMillis());
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
            String appId = dataEntityType.getAppId();
            // appId comes from the entity metadata. The URL returned by this call is the one
            // stored as the attachment url.
            String actUrl = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, entity, pk, fileName);
            logger.info("【PDF2word】 service upload attachment url:{}", actUrl);
            // 从临时缓存读取并上传到附件文件服务
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The temp entry is read a second time and uploaded to the attachment file service;
            // the download URL from that upload is only logged.
            InputStream in = cache.getInputStream(tempUrl);
            FileService service = FileServiceFactory.getAttachmentFileService();
            RequestContext requestContext = RequestContext.get();
            // Removing the dashes leaves a 32-character hex id, used to build a unique storage
            // path under the tenant and account.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, fileName);
            logger.info("【PDF2word】 service upload attachment path param:{}", pathParam);
            FileItem fileItem = new FileItem(fileName, pathParam, in);
            String downUrl = service.upload(fileItem);
            logger.info("【PDF2word】 service upload attachment download url:{}", downUrl);
            attachItem.put("url", actUrl);
            attachments.add(attachItem);

            // Registers the entry on the panel named by attachKey for this entity and pk, then
            // reads the panel back.
            AttachmentServiceHelper.upload(entity, pk, attachKey, attachments);
            return AttachmentServiceHelper.getAttachments(entity, pk, attachKey);
        } catch (Exception e1) {
            logger.error("【PDF2word】 service upload attachment failed,error msg:{}", e1.getMessage());
            throw new KDBizException(ResManager.loadKDString("保存临时附件文件失败。", "ContractPdf2WordHelper_0", "conc-conbs", new Object[0]));
        }
    }

    /**
     * 获取指定路径的文件输入流
     *
     * @param filePath 文件的绝对路径或相对路径
     * @return InputStream 文件输入流
     * @throws IOException 如果文件不存在或无法打开
     */
    public static InputStream getFileInputStream(String filePath) throws IOException {
        // 规范化路径
        Path targetPath = Paths.get(filePath).normalize();
        // normalize drops "." and resolves ".." segments, so "/tmp/a/../b.docx" becomes
        // "/tmp/b.docx" before the existence check.
        return getFileInputStream(targetPath);
    }

    /**
     * 获取指定路径的文件输入流
     *
     * @param path 文件路径对象
     * @return InputStream 文件输入流
     * @throws IOException 如果文件不存在或无法打开
     */
    public static InputStream getFileInputStream(Path path) throws IOException {
        // The caller owns the returned stream and must close it.
        if (Files.exists(path)) {
            return Files.newInputStream(path);
        }
        throw new IOException("文件不存在: " + path);
    }

    /**
     * 将Base64编码的字符串解码并写入到文件
     *
     * @param base64String    包含Base64编码内容的字符串
     * @param outputFilePath  目标文件路径
     * @throws IOException    如果发生I/O错误
     */
    public static void decodeBase64ToFile(String base64String, String outputFilePath) throws IOException {
        // 移除可能的前缀和特殊字符，只保留Base64内容
        String cleanBase64 = cleanBase64String(base64String);

        // 解码Base64字符串
        byte[] decodedBytes = Base64.getDecoder().decode(cleanBase64);

        // 规范化目标路径
        Path targetPath = Paths.get(outputFilePath).normalize();

        // 写入文件
        Files.write(targetPath, decodedBytes);
    }

    /**
     * 清理Base64字符串，移除可能的前缀和空白字符
     * @param base64String 原始Base64字符串
     * @return 清理后的Base64字符串
     */
    private static String cleanBase64String(String base64String) {
        // 常见的Base64前缀处理
        if (base64String.contains("base64,")) {
            // 7 is the length of "base64,", so "data:x;base64,XYZ" yields "XYZ". In that case the
            // whitespace removal below is not applied to what follows.
            return base64String.substring(base64String.indexOf("base64,") + 7);
        }

        // 移除换行符和空格
        return base64String.replaceAll("[\\n\\r\\s]", "");
    }

    /**
     * 加载授权
     */
    private static void loadLicence(){
        // The license is read from the classpath resource dict/Aspose.PDF.Java.lic.
        InputStream resourceAsStream = ContractPdf2WordHelper.class.getClassLoader().getResourceAsStream("dict/Aspose.PDF.Java.lic");
        try {
            License license = new License();
            license.setLicense(resourceAsStream);

            // This exception is caught by the generic catch below and only logged, so nothing
            // escapes the static initializer.
            if (!Document.isLicensed()) {
                throw new KDBizException(ResManager.loadKDString("加载Aspose.PDF.Java许可失败。", "ContractPdf2WordHelper_5", "conc-conbs", new Object[0]));
            }

            logger.info("【PDF2word】 service init Aspose.PDF.Java.lic success");
        } catch (IOException e) {
            logger.error("【PDF2word】 read Aspose.PDF.Java.lic failed,error msg:{}", e.getMessage());
        } catch (Exception exception) {
            logger.error("【PDF2word】 service init Aspose.PDF.Java.lic failed,error msg:{}", exception.getMessage());
        } finally {
            // The resource stream is closed whether or not the license was applied.
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (IOException e) {
                    logger.error("【PDF2word】 service init Aspose.PDF.Java.lic failed,error msg:{}", e.getMessage());
                }
            }
        }
    }
}
