// Stand-in for the platform's listener to clicks on an attachment's operations.
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {
}
