// Stand-in for the platform's session encryption of a URL: the run has no login session to hide, so the URL stays as it is.
package kd.bos.session;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url;
    }
}
