// Stand-in for the platform's operation result: success, the ids done, and the messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateInfo> getAllErrorInfo() {
        return errors;
    }

    /**
     * This stub returns only a copy of the operation errors, while the platform also includes
     * validation messages.
     */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errors);
    }
}
