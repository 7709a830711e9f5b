// Stand-in for the platform's print result: the files a print made.
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    /** One file a print made. */
    public static class AttachDetail {
        private String filePath;

        public String getFilePath() {
            return filePath;
        }
    }
}
