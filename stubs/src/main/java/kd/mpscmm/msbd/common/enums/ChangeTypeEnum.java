// Stand-in for the module's entry change type: A new row, B changed row, C cancelled row.
package kd.mpscmm.msbd.common.enums;

public enum ChangeTypeEnum {
    ADDNEW("A"),
    UPDATE("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
