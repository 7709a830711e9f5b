// Stand-in for the platform's grey-release licence service: every check is refused; no setting turns it on.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseGrayServiceHelper {
    public static LicenseCheckResult checkGrayLicense(String bizObjId) {
        return LicenseServiceHelper.refuse("grey " + bizObjId);
    }
}
