// Stand-in for the platform's event of before an attachment is uploaded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeAttachmentUploadEvent extends EventObject {
    public BeforeAttachmentUploadEvent(Object source) {
        super(source);
    }
}
