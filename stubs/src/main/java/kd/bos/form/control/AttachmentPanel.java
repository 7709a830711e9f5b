// Stand-in for the platform's attachment panel: the files uploaded to it, kept by the file service.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.host.Files;

public class AttachmentPanel extends Control {
    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** A user's upload of a file: it is kept by the file service, listed here, and the listeners hear of it. */
    public void upload(String name, byte[] content) {
        BeforeAttachmentUploadEvent before = new BeforeAttachmentUploadEvent(this);
        for (BeforeAttachmentUploadListener listener : new ArrayList<>(beforeUploadListeners)) {
            listener.beforeAttachmentUpload(before);
        }
        String url = Files.put(name, content);
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", url.split("/")[1]);
        attachment.put("name", name);
        attachment.put("url", url);
        attachment.put("size", content.length);
        // the client sends the file's MIME type, as a browser names it
        String mime = java.net.URLConnection.guessContentTypeFromName(name);
        attachment.put("type", mime != null ? mime : name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        attachments.add(attachment);
        uploads.add(url);
        UploadEvent e = new UploadEvent(this, new Object[] {url}, getKey());
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterUpload(e);
        }
    }

    /** A user's removal of an uploaded file: it leaves the panel's list, then the listeners hear of it. */
    @Override
    public void remove(String name) {
        attachments.stream().filter(a -> name.equals(a.get("name"))).findFirst().ifPresent(attachments::remove);
        super.remove(name);
    }
}
