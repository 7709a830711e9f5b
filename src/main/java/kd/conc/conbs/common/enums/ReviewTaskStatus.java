/*
 * Review task states in progress, pass, reject, cancel and finalized, stored as single-letter
 * codes "A" through "E".
 */
package kd.conc.conbs.common.enums;

/**
 * 评审状态
 */
public enum ReviewTaskStatus {

    IN_PROGRESS("A"),

    //通过
    PASS("B"),

    REJECT("C"),

    CANCEL("D"),

    //定稿完成
    FINALIZE("E");

    private final String value;

    public String getValue() {
        return value;
    }

    ReviewTaskStatus(String value) {
        this.value = value;
    }
}
