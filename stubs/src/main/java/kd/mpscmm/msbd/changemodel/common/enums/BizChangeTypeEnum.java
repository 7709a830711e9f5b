// Stand-in for the change model's entry change type: A new row, B changed row, C cancelled row.
package kd.mpscmm.msbd.changemodel.common.enums;

public enum BizChangeTypeEnum {
    ADDNEW("A"),
    UPDATE("B"),
    CANCEL("C");

    private final String value;

    BizChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
