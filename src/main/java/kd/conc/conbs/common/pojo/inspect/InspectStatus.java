/*
 * Lists the four states of an inspection run. Each state pairs a localized display label, fetched
 * through bridge.loadKDString() on every getName call, with a fixed lowercase code returned by
 * getStatus.
 */
package kd.conc.conbs.common.pojo.inspect;

import kd.conc.conbs.common.enums.MultiLangEnumBridge;

public enum InspectStatus {
    RUNNING(new MultiLangEnumBridge("运行中","InspectStatus_0","conc-conbs"),"running"),
    SUCCESS(new MultiLangEnumBridge("通过","InspectStatus_1","conc-conbs"),"success"),
    FAIL(new MultiLangEnumBridge("不通过","InspectStatus_2","conc-conbs"),"fail"),
    ERROR(new MultiLangEnumBridge("异常","InspectStatus_3","conc-conbs"),"error");

    private MultiLangEnumBridge bridge;
    /**
     * The status code stays the same whatever the display language.
     */
    private String status;

    InspectStatus(MultiLangEnumBridge name, String status) {
        this.bridge = name;
        this.status = status;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getStatus() {
        return status;
    }
}
