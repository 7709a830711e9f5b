// Stand-in for the module's bill change status: the same codes as the contract's own change status.
package kd.mpscmm.msbd.common.enums;

public enum ChangeStatusEnum {
    CHANGED("C");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
