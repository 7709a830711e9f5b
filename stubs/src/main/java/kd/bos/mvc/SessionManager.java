// Stand-in for the platform's session manager: the open views of the user's session, by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Session;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Session.current().view(pageId);
    }

    /**
     * This returns the same view as getView, plug-ins included, unlike the platform's call.
     */
    public IFormView getViewNoPlugin(String pageId) {
        return Session.current().view(pageId);
    }
}
