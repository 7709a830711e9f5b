/*
 * Names the five tools an inspection can use: large model, counterparty, sensitive words, red-line
 * clauses and custom. Each constant keeps a localized label, read through the bridge each time
 * getName runs, and a fixed lowercase value returned by getValue.
 */
package kd.conc.conbs.common.pojo.inspect;

import kd.conc.conbs.common.enums.MultiLangEnumBridge;

/**
 * 审查工具
 */
public enum InspectTool {
    LLM(new MultiLangEnumBridge("大模型","InspectTool_0","conc-conbs"),"llm"),
    SUBJECT(new MultiLangEnumBridge("相对方","InspectTool_1","conc-conbs"),"subject"),
    SENSITIVE(new MultiLangEnumBridge("敏感词","InspectTool_2","conc-conbs"),"sensitive"),
    CLAUSE(new MultiLangEnumBridge("红线条款","InspectTool_3","conc-conbs"),"clause"),
    CUSTOM(new MultiLangEnumBridge("自定义","InspectTool_4","conc-conbs"),"custom");

    private MultiLangEnumBridge bridge;
    private String value;

    InspectTool(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
