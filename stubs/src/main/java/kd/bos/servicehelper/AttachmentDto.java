// Stand-in for the platform's attachment info: where the attachment's file lies in the file service.
package kd.bos.servicehelper;

public class AttachmentDto {
    private final String resourcePath;

    public AttachmentDto(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
