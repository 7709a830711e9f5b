/*
 * Inspect item with custom content, which may come from a bill given by entity and id, plus
 * free-form parameters. fromJsonString restores it when the tool is CUSTOM.
 */
package kd.conc.conbs.common.pojo.inspect.item;

import java.util.Map;

/**
 * 自定义审查项
 */
public class CustomInspectItem extends InspectItem {
    // 自定义审查内容
    private String content;
    // 自定义审查内容来源于数据库时的查询实体
    private String entity;
    // 自定义审查内容来源于数据库时的查询单据id
    private Object billId;
    // 自定义参数
    private Map<String, Object> cusParams;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    /**
     * Values are plain Objects, so after a JSON round trip they hold whatever types the serializer
     * produced.
     */
    public Map<String, Object> getCusParams() {
        return cusParams;
    }

    public void setCusParams(Map<String, Object> cusParams) {
        this.cusParams = cusParams;
    }
}
