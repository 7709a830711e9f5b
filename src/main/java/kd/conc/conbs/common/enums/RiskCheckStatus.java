/*
 * Pairs risk-check failures with the numeric codes 5005, 5006 and 5008 and with messages from
 * MultiLangEnumBridge.
 */
package kd.conc.conbs.common.enums;

public enum RiskCheckStatus {

    /**
     * 红线条款修改检测失败
     */
    RedTermModifiedCheckFail(5005, new MultiLangEnumBridge("红线条款修改检测失败。", "RiskCheckStatus_0", "conc-conbs")),
    /**
     * 创建比对任务失败
     */
    CompareTaskCreateFail(5006, new MultiLangEnumBridge("创建比对任务失败。", "RiskCheckStatus_1", "conc-conbs")),
    /**
     * 查询比对结果失败
     */
    CompareResultQueryFail(5008, new MultiLangEnumBridge("查询比对结果失败。", "RiskCheckStatus_2", "conc-conbs"));

    private final int code;
    private final MultiLangEnumBridge msg;

    RiskCheckStatus(int code, MultiLangEnumBridge msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    /**
     * Loads the message text through the bridge on every call rather than holding a string.
     */
    public String getMsg() {
        return msg.loadKDString();
    }
}
