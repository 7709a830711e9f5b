// Stand-in for the platform's attachment removal source: where the attachments are removed from.
package kd.bos.mservice.attachment;

public enum AttachmentRemoveSource {
    ENTRY
}
