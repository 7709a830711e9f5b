/*
 * Grades a warning as low, middle or high, each pairing a localized label from the bridge with a
 * lowercase code. The constants are declared in ascending order, so ordinal() and compareTo rank
 * them from low to high.
 */
package kd.conc.conbs.common.pojo.inspect;

import kd.conc.conbs.common.enums.MultiLangEnumBridge;

public enum WarningLevel {
    LOW(new MultiLangEnumBridge("低","WarningLevel_0","conc-conbs"),"low"),
    MIDDLE(new MultiLangEnumBridge("中","WarningLevel_1","conc-conbs"),"middle"),
    HIGH(new MultiLangEnumBridge("高","WarningLevel_2","conc-conbs"),"high");

    private MultiLangEnumBridge bridge;
    private String value;

    WarningLevel(MultiLangEnumBridge bridge, String value) {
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
