package kd.conc.conbs.common.pojo.inspect.param;

import java.util.Map;

public class CustomInspectParam extends InspectParam {
    private String content;
    private String entity;
    private Object billId;
    private Map<String, Object> cusParams;

    public CustomInspectParam(String taskId) {
        super(taskId);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public void setCusParams(Map<String, Object> cusParams) {
        this.cusParams = cusParams;
    }
}
