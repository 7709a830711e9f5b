/*
 * Enumerates the four signing parties, party A through party D. Each has a localized label from
 * the bridge via getName and a fixed code, parta through partd, via getValue, and Subject uses it
 * as a counterparty's role.
 */
package kd.conc.conbs.common.pojo.inspect;

import kd.conc.conbs.common.enums.MultiLangEnumBridge;

/**
 * 签约角色
 */
public enum SignRole {
    PARTA(new MultiLangEnumBridge("甲方","SignRole_0","conc-conbs"),"parta"),
    PARTB(new MultiLangEnumBridge("乙方","SignRole_1","conc-conbs"),"partb"),
    PARTC(new MultiLangEnumBridge("丙方","SignRole_2","conc-conbs"),"partc"),
    PARTD(new MultiLangEnumBridge("丁方","SignRole_3","conc-conbs"),"partd");

    private MultiLangEnumBridge bridge;
    private String value;

    SignRole(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
