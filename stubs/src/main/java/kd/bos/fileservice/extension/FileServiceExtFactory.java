// Stand-in for the platform's file service extension factory.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    private static final FileServiceExt ATTACHMENTS = new FileServiceExt();

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACHMENTS;
    }
}
