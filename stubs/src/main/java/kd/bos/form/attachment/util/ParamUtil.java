// Stand-in for the platform's parameters of a private web office server: there is no such server here.
package kd.bos.form.attachment.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Session;

public class ParamUtil {
    public static Map<String, String> getWpsPrivateParam(boolean decrypt) {
        Session session = Session.current();
        if (session != null) {
            session.print("[service] web office ParamUtil.getWpsPrivateParam(" + decrypt + ")");
        }
        return new HashMap<>();
    }
}
