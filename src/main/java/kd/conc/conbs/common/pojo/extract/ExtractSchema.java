/*
 * Describes an extraction scheme by id, number, name, target entity, bill number, method,
 * description, items to extract and an optional large-model config. Instances come either from the
 * one-argument constructor plus setters or from the static convert, which reads a plain map.
 * convert sets neither desc nor the model config, so both stay null on that path.
 */
package kd.conc.conbs.common.pojo.extract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExtractSchema implements Serializable {
    /**
     * The id is typed as Object, so convert passes through whatever value the map holds under
     * schemaId without a cast.
     */
    private Object schemaId;
    private String schemaNumber;
    private String schemaName;
    private String entity;
    private String billNo;
    private String method;
    private List<ExtractItem> extractItems;
    private String desc;
    private LLMExtractConfig llmExtractConfig;

    public LLMExtractConfig getLlmExtractConfig() {
        return llmExtractConfig;
    }

    public void setLlmExtractConfig(LLMExtractConfig llmExtractConfig) {
        this.llmExtractConfig = llmExtractConfig;
    }

    public ExtractSchema(Object schemaId) {
        this.schemaId = schemaId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public List<ExtractItem> getExtractItems() {
        return extractItems;
    }

    public void setExtractItems(List<ExtractItem> extractItems) {
        this.extractItems = extractItems;
    }

    public Object getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Object schemaId) {
        this.schemaId = schemaId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * 将 Map 转换为抽取方案
     */
    public static ExtractSchema convert(Map<String, Object> schemaMap) {
        // Each string cast below throws ClassCastException if the map holds a non-string under
        // that key, while a missing key just yields null.
        ExtractSchema extractSchema = new ExtractSchema(schemaMap.get("schemaId"));
        extractSchema.setEntity((String) schemaMap.get("entity"));
        extractSchema.setMethod((String) schemaMap.get("method"));
        extractSchema.setBillNo((String) schemaMap.get("billNo"));
        extractSchema.setSchemaName((String) schemaMap.get("schemaName"));
        extractSchema.setSchemaNumber((String) schemaMap.get("schemaNumber"));

        // The raw List cast is unchecked, so a non-map element fails only when the loop reads it.
        List<Map<String, Object>> extractItems = (List) schemaMap.get("extractItems");
        // A missing extractItems key leaves the item list null rather than empty, whereas an empty
        // list yields an empty ArrayList.
        if (extractItems != null) {
            List<ExtractItem> list = new ArrayList<>(extractItems.size());
            for (Map<String, Object> extractItem : extractItems) {
                String number = (String) extractItem.get("number");
                String name = (String) extractItem.get("name");
                String type = (String) extractItem.get("type");
                // Only number, name and type are read from each item map, and other keys are
                // ignored, so {number:a, name:b, type:c, x:1} builds an item from a, b and c
                // alone.
                ExtractItem item = new ExtractItem(number, name, type);
                list.add(item);
            }
            extractSchema.setExtractItems(list);
        }
        return extractSchema;
    }
}
