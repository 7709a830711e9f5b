// Stand-in for the user centre's access token answer: error code ("200" on success), message, token and its lifetime in seconds.
package kd.bos.usercenter.sdk.model;

public class TokenResult {
    private String errorCode;
    private String message;
    private String accessToken;
    private Integer expiresIn;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Integer expiresIn) {
        this.expiresIn = expiresIn;
    }
}
