// Stand-in for the platform's file sent through an OpenAPI call: name, content type and bytes.
package kd.bos.openapi.common.result;

public class OpenApiFile {
    private final String fileName;
    private final String contentType;
    private final byte[] content;

    public OpenApiFile(String fileName, String contentType, boolean attachment, byte[] content) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.content = content;
    }

    @Override
    public String toString() {
        return fileName + " (" + contentType + ", " + content.length + " bytes)";
    }
}
