/*
 * Holds the lowercase mode strings for comment, revision, form-field and read-only protection,
 * read through getValue.
 */
package kd.conc.conbs.common.enums;

/**
 * 保护范围：清稿后，可编辑区域英文常量
 */
public enum ProtectEditModeEnum {
    COMMENT("comment"),//批注
    TRACE("trace"),//修订
    FORM("form"),//文本域
    READONLY("readonly");//只读

    private String value;

    ProtectEditModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
