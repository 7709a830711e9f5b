// Stand-in for the platform's listener before an attachment upload.
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {
    default void beforeAttachmentUpload(BeforeAttachmentUploadEvent e) {
    }
}
