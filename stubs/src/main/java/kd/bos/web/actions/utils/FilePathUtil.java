// Stand-in for the platform's check of a file path sent by the browser.
package kd.bos.web.actions.utils;

/**
 * A path that climbs out of the store ("..") is refused; any other stays as it is.
 */
public class FilePathUtil {
    public static String dealPath(String path, String type) {
        if (path.replace('\\', '/').matches("(.*/)?\\.\\.(/.*)?")) {
            throw new IllegalArgumentException("Path leaves the " + type + " store: " + path);
        }
        return path;
    }
}
