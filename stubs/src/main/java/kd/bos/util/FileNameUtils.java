// Stand-in for the platform's file name helper: the file service path of an attachment, its parts joined by "/".
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

public class FileNameUtils {
    /** "/tenant/account/.../name" from the parts in the order given. */
    public static String getAttachmentFileName(Object... parts) {
        List<String> names = new ArrayList<>();
        for (Object part : parts) {
            names.add(String.valueOf(part));
        }
        return "/" + String.join("/", names);
    }
}
