/*
 * Unchecked exception that carries a response body alongside its message.
 */
package kd.conc.conbs.common.exception;

public class ScUnauthorizedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the message so handlers can read the body on its own; it is null if the
     * caller passes null.
     */
    private final String responseBody;

    public ScUnauthorizedException(String message, String responseBody) {
        super(message);
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
