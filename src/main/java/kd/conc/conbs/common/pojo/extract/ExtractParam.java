/*
 * Bundles one extraction task: the schema that says what to extract, a task id, the target entity
 * and bill, a contract type, a single document address, the items to extract and a confidence
 * value. Only schema and taskId are set at construction. The rest start null and are filled
 * through setters, and the constructor does not check either argument for null.
 */
package kd.conc.conbs.common.pojo.extract;

import java.io.Serializable;
import java.util.List;

public class ExtractParam implements Serializable {
    /**
     * The schema carries its own item list, separate from extractElements, and this class does not
     * keep the two lists in step.
     */
    private ExtractSchema schema;
    private String taskId;
    private String entity;
    private String billId;
    private String contractType;
    // 抽取结果:识别到目标字段的置信度
    private Integer confidence;
    // 提取文档地址，单文档
    private String url;
    // 提取要素
    private List<ExtractItem> extractElements;

    public ExtractParam(ExtractSchema schema, String taskId) {
        this.schema = schema;
        this.taskId = taskId;
    }

    public ExtractSchema getSchema() {
        return schema;
    }

    public void setSchema(ExtractSchema schema) {
        this.schema = schema;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public List<ExtractItem> getExtractElements() {
        return extractElements;
    }

    public void setExtractElements(List<ExtractItem> extractElements) {
        this.extractElements = extractElements;
    }

    /**
     * Confidence is a boxed Integer, so it is null until set, and unboxing it without a null check
     * throws NullPointerException.
     */
    public Integer getConfidence() {
        return confidence;
    }

    public void setConfidence(Integer confidence) {
        this.confidence = confidence;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContractType() {
        return contractType;
    }

    public void setContractType(String contractType) {
        this.contractType = contractType;
    }
}
