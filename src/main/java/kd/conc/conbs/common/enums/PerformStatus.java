/*
 * Performance states not performed, performing and performed, stored as the codes "A", "B" and "C"
 * through getValue.
 */
package kd.conc.conbs.common.enums;

/**
 * 履约状态
 */
public enum PerformStatus {
    /**
     * 未履行
     */
    UN_PERFORM("A"),
    /**
     * 履约中
     */
    PERFORMING("B"),
    /**
     * 已履约
     */
    PERFORMED("C");

    private final String value;

    public String getValue() {
        return value;
    }

    PerformStatus(String value) {
        this.value = value;
    }
}
