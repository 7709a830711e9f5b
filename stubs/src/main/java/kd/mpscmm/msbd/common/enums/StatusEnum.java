// Stand-in for the module's bill status: A saved (the platform's billstatus code).
package kd.mpscmm.msbd.common.enums;

public enum StatusEnum {
    SAVE("A");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
