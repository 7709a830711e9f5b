// Stand-in for the platform's file path service: the file service path behind a download url.
package kd.bos.service.attachment;

import kd.bos.fileservice.extension.FileServiceExtFactory;

public class FilePathService {
    public String getRealPath(String url) {
        return FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
    }
}
