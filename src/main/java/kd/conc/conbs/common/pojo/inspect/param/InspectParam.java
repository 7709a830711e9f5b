package kd.conc.conbs.common.pojo.inspect.param;

/**
 * 审查项执行入参基类
 */
public class InspectParam {
    // 审查任务id
    private String taskId;

    public InspectParam(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
