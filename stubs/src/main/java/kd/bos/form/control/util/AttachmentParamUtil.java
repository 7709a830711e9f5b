// Stand-in for the platform's attachment editing parameters: no web office server is configured here.
package kd.bos.form.control.util;

public class AttachmentParamUtil {
    /** The kind of online editor configured ("21"/"22" one server, "4" another); none here. */
    public static String getEditType() {
        return "";
    }
}
