// Stand-in for the platform's session encryption of a URL: the run has no login session to hide,
package kd.bos.session;

/**
 * so the URL stays as it is.
 */
public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url;
    }
}
