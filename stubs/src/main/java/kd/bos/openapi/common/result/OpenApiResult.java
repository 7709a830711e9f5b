// Stand-in for the platform's answer of an OpenAPI call: error code ("0" on success), message and data.
package kd.bos.openapi.common.result;

public class OpenApiResult {
    private final String errorCode;
    private final String message;
    private final Object data;

    public OpenApiResult(String errorCode, String message, Object data) {
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
