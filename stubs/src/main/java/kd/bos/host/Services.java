// Part of the stand-in platform: the services the project calls through the dispatcher.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;

/**
 * The AI services (prompt, OCR, knowledge base) can't be had here: each call is printed and
 * answered with a well-formed empty answer of the shape its caller reads. The OCR extraction
 * plan's fields are the ocr_tiefield records the shell inserted (the OCR platform's data), none by
 * default.
 */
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
            case "OcrService.getAllTieFields":
                // the extraction plan's fields: none, unless the shell inserted some (ocr_tiefield fnumber=.. fname=..)
                List<Map<String, Object>> fields = new ArrayList<>();
                Store.find("ocr_tiefield", new QFilter[0], null, -1).forEach(f -> fields.add(Map.of("fnumber", f.get("fnumber"), "fname", f.get("fname"))));
                return fields.isEmpty() ? null : JSON.toJSONString(List.of(Map.of("number", args[0], "fields", fields)));
            case "GaiPrivacyService.isUserAgree":
                // agreed once the current user signed the privacy agreement (form gai_privacy_agreement)
                return !Store.find("gai_privacy_sign", new QFilter[] {new QFilter("user", "=", PrivacyAgreement.userId())}, null, 1).isEmpty();
            case "GaiRagService.queryIndexMethod":
                Map<String, Object> indexes = new HashMap<>();
                indexes.put("data", new ArrayList<>());
                return indexes;
            default:
                // Any other service and method gets null here, while the platform's dispatcher
                // runs the named method of the named service.
                return null;
        }
    }
}
