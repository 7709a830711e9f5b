/*
 * One built inspect scheme for a bill: the scheme id and name, the bill's entity, id and number,
 * and the inspect items to run. InspectServiceHelper validates and caches it after building.
 */
package kd.conc.conbs.common.pojo.inspect;

import java.util.List;

import kd.conc.conbs.common.pojo.inspect.item.InspectItem;

/**
 * 审查方案
 */
public class InspectSchema {
    // 审查方案id
    private Object id;
    // 审查方案名称
    private String name;
    // 单据实体
    private String entity;
    // 单据id
    private Object billId;
    // 单据编号
    private String billNo;
    // 审查项
    private List<InspectItem> items;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * Items may be any InspectItem subclass; the list is held as given and is null until set.
     */
    public List<InspectItem> getItems() {
        return items;
    }

    public void setItems(List<InspectItem> items) {
        this.items = items;
    }
}
