/*
 * Outcome of a field conversion: a success flag, a failure message and the primary keys of the
 * entities converted successfully. Factories build each case, and a merge folds per-entity results
 * into one running result.
 */
package kd.conc.conbs.business.service.fieldconvert;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConvertResult {

    private boolean success;
    private String message;
    private Set<Long> successPkIds;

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

    public Set<Long> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(Set<Long> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public Map<String, Object> toMap(){

        return null;
    }

    public ConvertResult(boolean success, String message, Set<Long> successPkIds) {
        this.success = success;
        this.message = message;
        this.successPkIds = successPkIds;
    }

    /**
     * Merge mutates and returns baseResult. A null base yields newResult, and a null or failed
     * newResult leaves the base untouched. A success turns the base successful, clears its message
     * and adds the new keys, e.g. fail("not match") merged with success(7L) becomes success with
     * keys {7}.
     */
    public static ConvertResult merge(ConvertResult baseResult, ConvertResult newResult){
        if(baseResult == null){
            return newResult;
        }
        if(newResult == null || !newResult.isSuccess()){
            return baseResult;
        }
        baseResult.success = true;
        baseResult.message = null;
        // 失败结果没有成功主键集合
        if(baseResult.successPkIds == null){
            baseResult.successPkIds = new HashSet<>();
        }
        baseResult.successPkIds.addAll(newResult.getSuccessPkIds());
        return baseResult;
    }

    public static ConvertResult fail(String message){

        // The key set is null here; merge replaces it with a new set, and the service's save
        // treats it as nothing to save.
        return new ConvertResult(false, message, null);
    }

    /**
     * Called with no arguments it yields success with an empty key set.
     */
    public static ConvertResult success(Long... successPkIds){
        Set<Long> ids = new HashSet<>();
        if(successPkIds != null ){
            ids.addAll(Arrays.asList(successPkIds));
        }
        return new ConvertResult(true, null, ids);
    }

}
