package kd.conc.conbs.common.pojo.inspect.vo;

import java.util.List;

/**
 * 审查任务结果（发送给审查面板）
 */
public class TaskResult {
    private String taskId;
    private String method;// init、update
    private List<Group> data;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<Group> getData() {
        return data;
    }

    public void setData(List<Group> data) {
        this.data = data;
    }
}
