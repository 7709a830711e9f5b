// Stand-in for the change model's bill change status: the same codes as the contract's own change status.
package kd.mpscmm.msbd.changemodel.common.enums;

public enum BizChangeStatusEnum {
    UNCHANGE("未变更", "A"),
    CHANGING("变更中", "B"),
    REVISING("更正中", "B1"),
    CHANGED("已变更", "C"),
    SUBMIT("已提交", "D");

    private final String name;
    private final String value;

    BizChangeStatusEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The label of the status with this code; null where none has it. */
    public static String getName(String value) {
        for (BizChangeStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return null;
    }
}
