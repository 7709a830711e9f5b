// Stand-in for the platform's event of a file uploaded to, or removed from, a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    /** The uploaded files' names: the last part of each (decoded) url. */
    public Object[] getNames() {
        Object[] names = new Object[urls.length];
        for (int i = 0; i < urls.length; i++) {
            String url = java.net.URLDecoder.decode(String.valueOf(urls[i]), java.nio.charset.StandardCharsets.UTF_8);
            names[i] = url.substring(url.lastIndexOf('/') + 1);
        }
        return names;
    }

    public String getCallbackKey() {
        return callbackKey;
    }
}
