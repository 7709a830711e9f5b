/*
 * Calls a document service's open API over HTTP to set bookmark permissions on a document and then
 * fetch the resulting file. syncBookMarkPermission posts the task id, file name, encrypted
 * download URL and permission list, and returns a download id and route key that download then
 * uses to fetch the file as a stream. Both requests read the server URL, app id and secret from
 * system parameters and carry headers from getHeader, which signs the method, path, content type,
 * a GMT date and a body hash with HMAC-SHA256. Failures are logged and come back as an empty map
 * or null instead of exceptions.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.svc.attachment.wps.pri.sign.HMacUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

public class WpsWebApiHelper {
	//客户端链接超时
    private static RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(180000).setConnectTimeout(5000).build();
    private static final Log log = LogFactory.getLog(WpsWebApiHelper.class);

    private static String HTTP_METHOD_POST = "POST";
    private static String HTTP_METHOD_GET = "GET";
    private static String APPLICATION_JSON = "application/json";

    private static String ASYNC_BOOKMARK_PERMISSION_URL = "/open/api/cps/async/v1/set/bookmarkpermissions";
    private static String SYNC_BOOKMARK_PERMISSION_URL = "/open/api/cps/sync/v1/set/bookmarkpermissions";
    private static String TASK_QUERY_URL = "/open/api/cps/async/v1/tasks/%s";
    /**
     * These paths keep the /open prefix in the request URL, but getHeader strips it before
     * signing; %s takes the id, e.g. download id d1 gives /open/api/cps/v1/download/d1.
     */
    private static String FILE_DOWNLOAD_URL = "/open/api/cps/v1/download/%s";

    private static String ThirdSign = "_w_third_custom_param=";


    /**
     *书签权限：同步
     * @param taskId
     * @param fileName
     * @param fileDownloadUrl
     * @param bookmarkPermissions
     * @return
     */
    public static Map<String,String> syncBookMarkPermission(String taskId,String fileName,String fileDownloadUrl,List<Map<String,Object>> bookmarkPermissions){
        // Stays empty when the post throws or returns no data, so callers must check for the
        // downloadId key before calling download.
        Map<String,String> resultMap = new HashMap<String,String>();
        Map<String,Object> bodyMap = new HashMap<String,Object>();
        bodyMap.put("task_id",taskId);
        bodyMap.put("doc_filename",fileName);
        // The URL is encrypted before it enters the body because getHeader hashes this exact map;
        // the map must not change between getHeader and postJson, or the signed hash no longer
        // matches the posted JSON.
        fileDownloadUrl = AttachmentServiceHelper.getEncreptURL(fileDownloadUrl);
        bodyMap.put("doc_url",fileDownloadUrl);
        bodyMap.put("bookmark_permissions",bookmarkPermissions);
        Map<String, String> header = getHeader(SYNC_BOOKMARK_PERMISSION_URL, HTTP_METHOD_POST, APPLICATION_JSON,bodyMap);
        try {
            Object response = postJson(SYNC_BOOKMARK_PERMISSION_URL, header, bodyMap);
            if(response != null){
                // The data object is expected to hold download_id and route_key; these two values
                // are exactly what download needs.
                JSONObject result = (JSONObject) response;
                resultMap.put("downloadId",result.getString("download_id"));
                resultMap.put("routeKey",result.getString("route_key"));
            }
        } catch (IOException e) {
            log.info("WPS:书签限制失败",e);
        }
        log.info("限制编辑结果："+ SerializationUtils.toJsonString(resultMap));
        return resultMap;
    }

    /**
     * 根据编辑限制获得的下载文件ID下载文件
     * @param downloadId
     * @param routeKey
     * @return
     */
    public static InputStream download(String downloadId, String routeKey){
        // The full download path, /open included, is both signed and requested; only the server
        // URL is prefixed here.
        String api = String.format(FILE_DOWNLOAD_URL,downloadId);
        Map<String, String> wpsConfig = getWpsPrivateParam();
        String serverUrl = wpsConfig.get("wpsPrivateServerUrl");
        String url = serverUrl+api;
        // An empty body gives an empty body hash; Route-Key is added after signing, so it is not
        // part of the signature.
        Map<String,String>header =  getHeader(api, HTTP_METHOD_GET, APPLICATION_JSON,new HashMap<>());
        header.put("Route-Key",routeKey);
        return getInputStream(url,header);
    }



    /**
     * 发送post请求
     * @param path
     * @param header
     * @param body
     * @return
     * @throws IOException
     */
    private static Object postJson(String path,Map<String,String> header,Map<String, Object> body) throws IOException {
        Map<String, String> wpsConfig = getWpsPrivateParam();
        String serverUrl = wpsConfig.get("wpsPrivateServerUrl");
        String url = serverUrl+path;
        String response = HttpClientUtils.postjson(url,header,JSON.toJSONString(body),3000,180000);
        if(StringUtils.isNotEmpty(response)){
            JSONObject jsonObject = JSON.parseObject(response);
            // Only a numeric code equal to 200 counts as success; a blank response, a non-integer
            // code or any other value yields null.
            if(jsonObject.get("code") instanceof Integer && (int)jsonObject.get("code") == 200){
                return jsonObject.get("data");
            }else{
                log.error("wps post error");
            }
        }
        return null;
    }

    /**
     * 设置签名
     * @param path
     * @param method
     * @param contentType
     * @param body
     * @return
     */
    private static Map<String,String> getHeader(String path,String method,String contentType,Map<String, Object> body){
        Map<String, String> wpsConfig = getWpsPrivateParam();
        String accessKey = wpsConfig.get("wpsPrivateAppId");
        String secretKey = wpsConfig.get("wpsPrivateSecret");
        // The signature covers the path without /open, e.g.
        // /open/api/cps/sync/v1/set/bookmarkpermissions is signed as
        // /api/cps/sync/v1/set/bookmarkpermissions.
        if (path.startsWith("/open")) {
            path = path.replace("/open","");
        }
        // US locale and GMT keep day and month names and the hour fixed regardless of server
        // settings; the same date string goes into the header and the signed text so the server
        // can recompute the signature.
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        //设置时区为GMT
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = dateFormat.format(new Date());
        String signature = null;
        try {
            String bodySignature = "";
            // A null or empty body contributes an empty string instead of a hash, as in the GET
            // used by download.
            if(body!=null&&!body.isEmpty()){
                bodySignature = HMacUtils.getSHA256StrJava(JSON.toJSONString(body).getBytes());
            }
            // Parts are concatenated with no separators: fixed prefix, method, path, content type,
            // date, body hash.
            signature = HMacUtils.HMACSHA256("WPS-4"+method+path+contentType+date+bodySignature,secretKey);
        } catch (Exception e) {
            log.error("wps sign error",e);
        }
        Map<String,String> headers= new HashMap<>();
        headers.put("Content-type",contentType);
        headers.put("Wps-Docs-Date",date);
        headers.put("Wps-Docs-Authorization",String.format("WPS-4 %s:%s",accessKey,signature));
        return headers;
    }


    /**
     * 获取下载文件流
     * @param url 下载地址
     * @param header 请求头
     * @return 文件流
     */
    public static InputStream getInputStream(String url,Map<String,String> header) {
        // Returns the open content stream, which the caller must read and close; returns null on a
        // non-200 status, a missing entity or any exception.
        HttpClient client = createHttpClient();
        log.info("下载地址："+url+",header:"+SerializationUtils.toJsonString(header));
        try {
            URIBuilder builder = new URIBuilder(url);
            HttpGet httpGet = new HttpGet(builder.build());
            httpGet.setConfig(requestConfig);

            // setHeader replaces any header of the same name, so each key in the map is sent once.
            for(Map.Entry<String,String>entry:header.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();
                httpGet.setHeader(key, value);
            }
            HttpResponse respone = client.execute(httpGet);
            if (respone.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.warn("下载文件失败：状态码：" + respone.getStatusLine().getStatusCode());
                return null;
            }
            HttpEntity entity = respone.getEntity();
            if (entity == null) {
                return null;
            }
            return entity.getContent();
        } catch (Exception e) {
            log.info("getInputStream异常:" + e.getMessage(), e);
        }
        return null;
    }


    private static HttpClient createHttpClient() {
        return HttpClientUtils.wrapperHttpClient(5000,300000);
    }

    /**
     * 获取系统参数
     * wpsPrivateParam:wps私有配置
     * wpsPrivateAppId:appId
     * wpsPrivateSecret:密钥
     * wpsPrivateServerUrl:服务地址
     * @return
     */
    private static Map<String,String> getWpsPrivateParam(){
        // Read fresh on every call; a copy without the secret is logged, while the returned map
        // keeps it for signing.
        Map<String, String> wpsPrivateParam = ParamUtil.getWpsPrivateParam(false);
        // 日志中不输出密钥
        Map<String, String> loggedParam = wpsPrivateParam == null ? null : new HashMap<>(wpsPrivateParam);
        if (loggedParam != null) {
            loggedParam.remove("wpsPrivateSecret");
        }
        log.info("WPS系统参数:"+SerializationUtils.toJsonString(loggedParam));
        return wpsPrivateParam;
    }

}
