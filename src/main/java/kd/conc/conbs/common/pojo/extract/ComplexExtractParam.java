/*
 * Holds the inputs of one extraction request as plain mutable fields, each null until its setter
 * runs, with no checks, defaults or copies of the maps it is given.
 */
package kd.conc.conbs.common.pojo.extract;

import java.io.Serializable;
import java.util.Map;

public class ComplexExtractParam implements Serializable {
    private String url;
    /**
     * The page list stays one unparsed string here, and nothing in this class splits or validates
     * it.
     */
    private String pageListStr; // 页码列表
    private String planNumber;
    /**
     * Callback values are typed as strings only, unlike planInfo, which accepts arbitrary objects.
     */
    private Map<String, String> callBack;
    private Map<String, Object> planInfo;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPageListStr() {
        return pageListStr;
    }

    public void setPageListStr(String pageListStr) {
        this.pageListStr = pageListStr;
    }

    public String getPlanNumber() {
        return planNumber;
    }

    public void setPlanNumber(String planNumber) {
        this.planNumber = planNumber;
    }

    public Map<String, String> getCallBack() {
        return callBack;
    }

    public void setCallBack(Map<String, String> callBack) {
        this.callBack = callBack;
    }

    public Map<String, Object> getPlanInfo() {
        return planInfo;
    }

    public void setPlanInfo(Map<String, Object> planInfo) {
        this.planInfo = planInfo;
    }
}
