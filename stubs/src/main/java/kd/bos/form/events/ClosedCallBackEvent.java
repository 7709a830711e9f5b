// Stand-in for the platform's event that a form shown from this one closed, with the data it returned.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object returnData;
    private final Map<String, Object> varMap = new HashMap<>();

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }
}
