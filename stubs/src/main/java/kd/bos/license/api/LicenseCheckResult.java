// Stand-in for the platform's answer of a licence check: licences can't be had here, so it always refuses.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final String msg;

    public LicenseCheckResult(String msg) {
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        // Always false in this stub, unlike the platform, which reports the outcome of the check.
        return Boolean.FALSE;
    }

    public String getMsg() {
        return msg;
    }

    /** No form to show instead of the refused one. */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }
}
