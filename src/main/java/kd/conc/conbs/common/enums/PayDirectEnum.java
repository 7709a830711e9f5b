/*
 * Three payment directions, each with a value string identical to its constant name.
 */
package kd.conc.conbs.common.enums;

public enum PayDirectEnum {
    REC("REC"),
    PAY("PAY"),
    NAN("NAN");
    private final String value;

    public String getValue() {
        return value;
    }

    PayDirectEnum(String value) {
        this.value = value;
    }
}
