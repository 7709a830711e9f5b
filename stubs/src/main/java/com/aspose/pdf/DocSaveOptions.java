// Stand-in for the commercial PDF library's Word save options.
package com.aspose.pdf;

public class DocSaveOptions {
    private DocFormat format;

    /**
     * Kept but never read, unlike Aspose, which saves in this format.
     */
    public void setFormat(DocFormat format) {
        this.format = format;
    }

    public enum DocFormat {
        DocX
    }
}
