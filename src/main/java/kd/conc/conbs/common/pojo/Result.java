/*
 * Carries the outcome of a service call as a status string, an optional code and message, and a
 * map of named data values. The factories set the status; callers add values such as a task id
 * with put and read them back with get.
 */
package kd.conc.conbs.common.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.conc.conbs.common.enums.ErrorCode;

public class Result {
    // success, error, fail, running
    private String status;
    private String code;
    private String msg;
    /**
     * Starts as an empty map, so put and get work on a fresh Result without setup.
     */
    private Map<String, Object> data = new HashMap<>();

    public static Result success() {
        Result result = new Result();
        result.setStatus("success");
        return result;
    }

    /**
     * Sets only the message; the code stays null, unlike the ErrorCode overload.
     */
    public static Result error(String msg) {
        Result result = new Result();
        result.setStatus("error");
        result.setMsg(msg);
        return result;
    }

    /**
     * Copies code and message from the ErrorCode, so callers can compare results by code.
     */
    public static Result error(ErrorCode code) {
        Result result = new Result();
        result.setStatus("error");
        result.setCode(code.getCode());
        result.setMsg(code.getMsg());
        return result;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Writes into the current data map, which setData may have replaced.
     */
    public void put(String key, Object value) {
        data.put(key, value);
    }

    /**
     * A missing key gives null.
     */
    public Object get(String key) {
        return data.get(key);
    }
}
