package kd.conc.conbs.common.pojo.weboffice;

/**
 * 在线编辑器类型
 */
public enum EditorType {
    WPSDOCPLAT,
    YONGZHONG_OFFICE
}
