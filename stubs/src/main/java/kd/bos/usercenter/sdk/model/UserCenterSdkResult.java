// Stand-in for the user centre's answer: success, message and data.
package kd.bos.usercenter.sdk.model;

public class UserCenterSdkResult<T> {
    private boolean success;
    private String message;
    private T data;

    public UserCenterSdkResult() {
    }

    public UserCenterSdkResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
