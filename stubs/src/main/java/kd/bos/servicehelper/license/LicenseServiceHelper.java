// Stand-in for the platform's licence service: every check is refused; no setting turns it on.
package kd.bos.servicehelper.license;

import kd.bos.host.Session;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, long userId) {
        return refuse("app " + appId + " object " + bizObjId + " user " + userId);
    }

    public static LicenseCheckResult checkUserInGroup(long userId, Long groupId) {
        return refuse("user " + userId + " group " + groupId);
    }

    /**
     * Each refusal is also printed to the current session, when there is one.
     */
    static LicenseCheckResult refuse(String what) {
        String message = "没有许可：" + what;
        Session session = Session.current();
        if (session != null) {
            session.print("[licence] refused " + what);
        }
        return new LicenseCheckResult(message);
    }
}
