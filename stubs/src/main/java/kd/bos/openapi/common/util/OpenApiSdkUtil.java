// Stand-in for the platform's OpenAPI client.
package kd.bos.openapi.common.util;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.host.Session;
import kd.bos.openapi.common.result.OpenApiResult;

/**
 * The services it reaches (the AI knowledge base) can't be had here; each call is printed and
 * fails with a well-formed answer.
 */
public class OpenApiSdkUtil {
    /**
     * Always answers with error code "-1" and no data, and reaches no service, unlike the
     * platform's client, which sends the call.
     */
    public static OpenApiResult invoke(String url, Map<String, Object> input, Map<String, String> header) {
        if (Session.current() != null) {
            Session.current().print("[openapi] " + url + " " + new TreeMap<>(input));
        }
        return new OpenApiResult("-1", "OpenAPI service not available: " + url, null);
    }
}
