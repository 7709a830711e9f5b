/*
 * Serializable input describing one file to upload: its name, its content bytes and an optional
 * path and scene.
 */
package kd.conc.conbs.common.pojo.agent;

import java.io.Serializable;

/**
 * 文件上传入参
 */
public class FileUploadParam implements Serializable {

    /**
     * 文件名（含扩展名）
     */
    private String fileName;

    /**
     * 文件内容
     */
    private byte[] fileBytes;

    /**
     * 自定义文件路径（可选）
     */
    private String path;

    /**
     * 上传场景（可选）
     */
    private String scene;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the held array itself, so changes made by the caller show in this object.
     */
    public byte[] getFileBytes() {
        return fileBytes;
    }

    /**
     * Stores the given array reference without copying.
     */
    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }
}
