// Stand-in for the platform's url service: the stand-in's own server address and attachment download urls.
package kd.bos.url;

public class UrlService {
    /**
     * This stub always gives the same fixed local address, whatever the deployment, while the
     * platform's service gives the address its server is set up with.
     */
    public static String getDomainContextUrl() {
        return "http://localhost:8080/ierp";
    }

    /** The download url of a file service path (the caller passes the path url-encoded). */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
