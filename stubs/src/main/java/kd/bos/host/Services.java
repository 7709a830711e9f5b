// Part of the stand-in platform: the services the project calls through the dispatcher. The AI
// services (prompt, OCR, knowledge base) can't be had here: each call is printed and answered with
// a well-formed empty answer of the shape its caller reads.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Services {
    private Services() {
    }

    public static Object invoke(String cloud, String app, String service, String method, Object... args) {
        Session session = Session.current();
        if (session != null) {
            session.print("[service] " + cloud + "/" + app + " " + service + "." + method + Arrays.toString(args));
        }
        switch (service + "." + method) {
            case "OcrService.queryIePlanModelList":
                return "{\"errorCode\":0,\"data\":{}}";
            case "GaiRagService.queryIndexMethod":
                Map<String, Object> indexes = new HashMap<>();
                indexes.put("data", new ArrayList<>());
                return indexes;
            default:
                return null;
        }
    }
}
