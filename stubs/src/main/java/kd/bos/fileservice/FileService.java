// Stand-in for the platform's file service: files live under the stand-in's file folder (kd.bos.host.Files).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;

public class FileService {
    /** Writes the item's content at its path and returns that path. */
    public String upload(FileItem item) {
        Path file = kd.bos.host.Files.path(item.getPath());
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParent());
            // The file at the path is always overwritten, since this stub ignores the item's
            // create-new-file-when-exists setting, unlike the platform's service, which can store
            // the upload as a new file.
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(kd.bos.host.Files.path(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return Files.isRegularFile(kd.bos.host.Files.path(path));
    }

    public long getFileSize(String path) {
        try {
            return Files.size(kd.bos.host.Files.path(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return FileServiceExtFactory.getAttachFileServiceExt();
    }
}
