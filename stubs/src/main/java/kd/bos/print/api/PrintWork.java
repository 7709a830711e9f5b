// Stand-in for the platform's print work: the print tasks and the kind of file to export.
package kd.bos.print.api;

import java.util.List;

public class PrintWork {
    private String expType;
    private String pageId;
    private List<PrintTask> taskList;

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }

    @Override
    public String toString() {
        return expType + " " + taskList;
    }
}
