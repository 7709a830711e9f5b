// Stand-in for the platform's browser document editor.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.host.Files;
import kd.bos.host.Session;

/**
 * Keeps the file it shows and prints each call made on it; the editor's answers come from the
 * shell (weboffice).
 */
public class WebOffice extends Control {
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private String url;
    private String fileName;

    /**
     * Each call here only prints a line to the session and sends nothing to an editor, whereas the
     * platform's control passes the command on to the document editor in the browser; here no
     * listener hears an answer until the shell calls answer.
     */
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

    /**
     * The editor's answer (the shell's gesture): onGetAllBookmarks {id, bookmarks}, onGetTextByBookmark
     * {bookmark, value}, onGetCustomParam {id, data...}, onSendOpenStatus {}, afterUpload {file?, name?}:
     * the editor uploads the document it holds (or the file on disk named) to the temp cache.
     */
    public void answer(String event, JSONObject json) {
        for (Object listener : "afterUpload".equals(event) ? new ArrayList<Object>(uploadListeners) : new ArrayList<Object>(dataListeners)) {
            if ("afterUpload".equals(event)) {
                ((UploadListener) listener).afterUpload(new UploadEvent(this, new Object[] {upload(json)}, getKey()));
                continue;
            }
            WebOfficeDataListener data = (WebOfficeDataListener) listener;
            switch (event) {
                case "onGetAllBookmarks":
                    data.onGetAllBookmarks(new WebOfficeBookmarkEvent(this, json.getString("id"), json.getJSONArray("bookmarks").toJavaList(String.class)));
                    break;
                case "onGetTextByBookmark":
                    data.onGetTextByBookmark(new WebOfficeBookmarkValueEvent(this, json.getString("bookmark"), json.getString("value")));
                    break;
                case "onGetCustomParam":
                    data.onGetCustomParam(new WebOfficeCustomEvent(this, json.getInnerMap()));
                    break;
                case "onSendOpenStatus":
                    data.onSendOpenStatus(new WebOfficeOpenStatusEvent(this));
                    break;
                default:
                    throw new IllegalArgumentException("No web office event " + event);
            }
        }
    }

    private java.util.Map<String, Object> upload(JSONObject json) {
        String file = json.getString("file");
        String name = json.getString("name") != null ? json.getString("name") : file != null ? java.nio.file.Paths.get(file).getFileName().toString() : fileName;
        try {
            byte[] content = java.nio.file.Files.readAllBytes(file != null ? java.nio.file.Paths.get(file) : Files.path(url));
            String tempUrl = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(name, new java.io.ByteArrayInputStream(content), 3600);
            java.util.Map<String, Object> uploaded = new java.util.HashMap<>();
            uploaded.put("url", tempUrl);
            uploaded.put("name", name);
            return uploaded;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
