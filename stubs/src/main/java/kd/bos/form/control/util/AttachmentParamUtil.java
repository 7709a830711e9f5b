// Stand-in for the platform's attachment editing parameters: the online editor is set to the WPS kind.
package kd.bos.form.control.util;

public class AttachmentParamUtil {
    /** The kind of online editor configured ("21"/"22" WPS, "4" Yozo): WPS here, whose JS API calls are printed. */
    public static String getEditType() {
        return "21";
    }
}
