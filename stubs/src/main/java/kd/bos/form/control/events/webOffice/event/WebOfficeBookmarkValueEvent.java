// Stand-in for the platform's browser editor's answer with the text of a bookmark.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkValueEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String bookmark;
    private final String value;

    public WebOfficeBookmarkValueEvent(Object source, String bookmark, String value) {
        super(source);
        this.bookmark = bookmark;
        this.value = value;
    }

    public String getBookmark() {
        return bookmark;
    }

    public String getValue() {
        return value;
    }
}
