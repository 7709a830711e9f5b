// Stand-in for the platform's print task: a template and the records to print with it.
package kd.bos.print.api;

import java.util.List;

public class PrintTask {
    private String tplId;
    private List<Object> pkIds;

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    @Override
    public String toString() {
        return tplId + " " + pkIds;
    }
}
