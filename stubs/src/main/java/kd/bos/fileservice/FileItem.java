// Stand-in for the platform's file service item: a file's name, its path in the file service and its content.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String path;
    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
    }

    public void setType(String type) {
    }
}
