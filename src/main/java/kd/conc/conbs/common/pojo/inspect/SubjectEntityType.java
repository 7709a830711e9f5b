/*
 * Classifies a counterparty as company, supplier or customer, each with a localized label read
 * through the bridge and a lowercase code.
 */
package kd.conc.conbs.common.pojo.inspect;

import kd.conc.conbs.common.enums.MultiLangEnumBridge;

/**
 * 主体类型
 */
public enum SubjectEntityType {
    ORG(new MultiLangEnumBridge("公司","SubjectEntityType_0","conc-conbs"),"org"),
    SUPPLIER(new MultiLangEnumBridge("供应商","SubjectEntityType_1","conc-conbs"),"supplier"),
    CUSTOMER(new MultiLangEnumBridge("客户","SubjectEntityType_2","conc-conbs"),"customer");

    private MultiLangEnumBridge bridge;
    private String value;

    SubjectEntityType(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * This setter changes the code on the shared enum constant itself, so every user of that
     * constant sees the new value for the rest of the run.
     */
    public void setValue(String value) {
        this.value = value;
    }

}
