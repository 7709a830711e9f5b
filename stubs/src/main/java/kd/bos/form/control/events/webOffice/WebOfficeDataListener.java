// Stand-in for the platform's listener to the answers of the browser document editor.
package kd.bos.form.control.events.webOffice;

import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;

public interface WebOfficeDataListener {
    default void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
    }

    default void onGetAllCheckBoxes(WebOfficeCheckboxEvent e) {
    }

    default void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent e) {
    }

    default void onGetCustomParam(WebOfficeCustomEvent e) {
    }

    default void onGetDocChangeCheckResult(WebOfficeDocChangeEvent e) {
    }

    default void onGetTextByBookmark(WebOfficeBookmarkValueEvent e) {
    }

    default void onIsFieldRevise(WebOfficeIsFieldReviseEvent e) {
    }

    default void onSendOpenStatus(WebOfficeOpenStatusEvent e) {
    }
}
