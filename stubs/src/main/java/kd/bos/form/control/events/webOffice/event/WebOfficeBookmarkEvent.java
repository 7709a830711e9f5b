// Stand-in for the platform's browser editor's answer with all bookmarks of the document.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.List;

public class WebOfficeBookmarkEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final List<String> bookmarks;

    public WebOfficeBookmarkEvent(Object source, String id, List<String> bookmarks) {
        super(source);
        this.id = id;
        this.bookmarks = bookmarks;
    }

    public String getId() {
        return id;
    }

    public List<String> getBookmarks() {
        return bookmarks;
    }
}
