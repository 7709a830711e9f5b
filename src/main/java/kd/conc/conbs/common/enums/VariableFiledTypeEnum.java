/*
 * Maps variable field types to their stored type strings, and valuesOf resolves a string back to a
 * constant.
 */
package kd.conc.conbs.common.enums;

/**
 * 变量字段类型枚举
 */
public enum VariableFiledTypeEnum {

    TEXT("TEXT"),

    DECIMAL("DECIMAL"),

    DATE("DATE"),

    CHECKBOX("CHECKBOX"),

    BASE_DATA("BASEDATA"),

    COMBO("COMBO"),

    MUL_COMBO("MULCOMBO");

    private String value;

    VariableFiledTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Falls back to TEXT for null or unmatched input; "BASEDATA" yields BASE_DATA, but the
     * constant name "BASE_DATA" yields TEXT.
     */
    public static VariableFiledTypeEnum valuesOf(String value) {
        for (VariableFiledTypeEnum typeEnum : VariableFiledTypeEnum.values()) {
            if (typeEnum.getValue().equals(value)) {
                return typeEnum;
            }
        }
        return VariableFiledTypeEnum.TEXT;
    }
}
