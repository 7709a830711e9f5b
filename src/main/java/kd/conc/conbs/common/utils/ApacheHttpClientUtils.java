package kd.conc.conbs.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClientUtils {

    private static final ContentType TEXT_UTF8 = ContentType.create("text/plain", StandardCharsets.UTF_8);

    private ApacheHttpClientUtils() {
    }

    public static String postJson(String url, String jsonBody, Map<String, String> headers,
            int connectTimeoutMs, int socketTimeoutMs) throws IOException {
        HttpPost post = new HttpPost(url);
        addHeaders(post, headers);
        post.setEntity(new StringEntity(jsonBody == null ? "" : jsonBody,
                ContentType.create("application/json", StandardCharsets.UTF_8)));
        return execute(post, connectTimeoutMs, socketTimeoutMs);
    }

    public static String get(String url, Map<String, String> headers,
            int connectTimeoutMs, int socketTimeoutMs) throws IOException {
        HttpGet get = new HttpGet(url);
        addHeaders(get, headers);
        return execute(get, connectTimeoutMs, socketTimeoutMs);
    }

    public static String postMultipart(String url, Map<String, String> headers, Map<String, String> formFields,
            byte[] fileBytes, String fileName, String fileFieldName,
            int connectTimeoutMs, int socketTimeoutMs) throws IOException {
        HttpPost post = new HttpPost(url);
        addHeaders(post, headers);
        // The multipart entity sets its own Content-Type with the boundary.
        post.removeHeaders("Content-Type");
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.RFC6532)
                .setCharset(StandardCharsets.UTF_8);
        if (formFields != null) {
            for (Map.Entry<String, String> field : formFields.entrySet()) {
                if (field.getKey() != null && field.getValue() != null) {
                    builder.addTextBody(field.getKey(), field.getValue(), TEXT_UTF8);
                }
            }
        }
        builder.addBinaryBody(fileFieldName, fileBytes == null ? new byte[0] : fileBytes,
                ContentType.APPLICATION_OCTET_STREAM, fileName);
        post.setEntity(builder.build());
        return execute(post, connectTimeoutMs, socketTimeoutMs);
    }

    private static void addHeaders(HttpRequestBase request, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    request.setHeader(header.getKey(), header.getValue());
                }
            }
        }
    }

    /**
     * Returns the body for every HTTP status, so callers can read error codes such as 401 from it.
     */
    private static String execute(HttpRequestBase request, int connectTimeoutMs, int socketTimeoutMs)
            throws IOException {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMs)
                .setConnectionRequestTimeout(connectTimeoutMs)
                .setSocketTimeout(socketTimeoutMs)
                .build();
        request.setConfig(config);
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
    }
}
