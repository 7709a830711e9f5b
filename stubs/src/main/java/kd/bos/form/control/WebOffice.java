// Stand-in for the platform's browser document editor: keeps the file it shows and prints each call
// made on it; there is no editor in the browser here to answer.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.host.Session;

public class WebOffice extends Control {
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private String url;
    private String fileName;

    private void call(String call) {
        Session.current().print("[weboffice] " + getKey() + " " + call);
    }

    public void addDataListener(WebOfficeDataListener listener) {
        dataListeners.add(listener);
    }

    public void open(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
        call("open " + fileName + " " + url);
    }

    public void openNew(WebOfficeFileType type) {
        this.url = null;
        this.fileName = null;
        call("openNew " + type);
    }

    public void save(String fileName, String callBackId) {
        call("save " + fileName + " " + callBackId);
    }

    public void getAllBookmarks(String id) {
        call("getAllBookmarks " + id);
    }

    public void getTextByBookmark(String bookmark) {
        call("getTextByBookmark " + bookmark);
    }

    public void insertValue(String value) {
        call("insertValue " + value);
    }

    public void addTable(String bookmark, String[][] rows) {
        call("addTable " + bookmark + " " + Arrays.deepToString(rows));
    }

    public void modifyMarks(List<WebOfficeMark> marks) {
        call("modifyMarks " + marks);
    }

    public void sendOpenStatus() {
        call("sendOpenStatus");
    }

    public void setMenubar(boolean visible) {
        call("setMenubar " + visible);
    }

    public void setTitlebar(boolean visible) {
        call("setTitlebar " + visible);
    }

    public void setToolbars(boolean visible) {
        call("setToolbars " + visible);
    }
}
