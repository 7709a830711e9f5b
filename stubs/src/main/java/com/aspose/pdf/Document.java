// Stand-in for the commercial PDF library's document: unlicensed, so nothing can be converted.
package com.aspose.pdf;

public class Document {
    /**
     * Always throws, unlike Aspose, which opens the named PDF.
     */
    public Document(String fileName) {
        throw new IllegalStateException("The PDF library is not licensed here.");
    }

    public static boolean isLicensed() {
        return false;
    }

    public void save(String fileName, DocSaveOptions options) {
        throw new IllegalStateException("The PDF library is not licensed here.");
    }

    public void close() {
    }
}
