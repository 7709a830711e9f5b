/*
 * Lists the three ways a contract can be created, each with a type key ("modelcont",
 * "nonmodelcont", "form") and a MultiLangEnumBridge description.
 */
package kd.conc.conbs.common.enums;

/**
 * 合同创建方式
 */
public enum CreateTypeEnum {

    /**
     * 使用范本创建
     */
    CREATE_MODELCONT("modelcont", new MultiLangEnumBridge("使用范本创建", "CreateTypeEnum_0", "conc-conbs")),
    /**
     * 本地上传文件
     */
    CREATE_NONMODELCONT("nonmodelcont", new MultiLangEnumBridge("本地上传文件", "CreateTypeEnum_1", "conc-conbs")),
    /**
     * 无文本合同
     */
    CREATE_FORM("form", new MultiLangEnumBridge("无文本合同", "CreateTypeEnum_2", "conc-conbs"));

    private final String type;
    private final MultiLangEnumBridge des;

    public String getType() {
        return type;
    }

    /**
     * Returns the bridge itself rather than text, so callers must load the description from it.
     */
    public MultiLangEnumBridge getDes() {
        return des;
    }

    CreateTypeEnum(String type, MultiLangEnumBridge des) {
        this.type = type;
        this.des = des;
    }
}
