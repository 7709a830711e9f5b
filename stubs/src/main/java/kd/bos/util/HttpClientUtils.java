// Stand-in for the platform's HTTP helper.
package kd.bos.util;

import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

import kd.bos.host.Session;

/**
 * The servers it is called for (web office servers) can't be had here: a post is printed and
 * answered with no response; the client it wraps is a real one.
 */
public class HttpClientUtils {
    public static String postjson(String url, Map<String, String> header, String body, int connectTimeout, int readTimeout) {
        Session session = Session.current();
        if (session != null) {
            session.print("[http] post " + url + " " + body);
        }
        return null;
    }

    public static HttpClient wrapperHttpClient(int connectTimeout, int readTimeout) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build();
        return HttpClients.custom().setDefaultRequestConfig(config).build();
    }
}
