/*
 * Serializable description of one field to extract: a fixed number, name and type, plus optional
 * output and extraction rules and group references.
 */
package kd.conc.conbs.common.pojo.extract;

import java.io.Serializable;

/**
 * 抽取要素
 */
public class ExtractItem implements Serializable {
    private String number;
    private String name;
    // 变量类型：A 文本，B 表格
    private String type;
    private String outPutRule;
    private String extractRule;
    private String groupNumber;
    private String groupId;

    /**
     * Number, name and type are fixed here and have no setters; the rules and group fields are set
     * afterwards and stay null otherwise.
     */
    public ExtractItem(String number, String name, String type) {
        this.number = number;
        this.name = name;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getOutPutRule() {
        return outPutRule;
    }

    public void setOutPutRule(String outPutRule) {
        this.outPutRule = outPutRule;
    }

    public String getExtractRule() {
        return extractRule;
    }

    public void setExtractRule(String extractRule) {
        this.extractRule = extractRule;
    }

    /**
     * Group number and group id are set independently, and nothing here keeps them consistent.
     */
    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
