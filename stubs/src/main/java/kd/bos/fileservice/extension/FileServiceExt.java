// Stand-in for the platform's file service extension: turns a download url back into the file's path.
package kd.bos.fileservice.extension;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class FileServiceExt {
    /** The path a download url carries as "path="; a path is returned as it is. */
    public String getRealPath(String url) {
        int at = url == null ? -1 : url.indexOf("path=");
        return at < 0 ? url : URLDecoder.decode(url.substring(at + 5), StandardCharsets.UTF_8);
    }
}
