/*
 * Holds the values confirmed in the contract-generation dialog: the contract organization, the
 * contract category, the template type, whether attachments are parsed, the attachment list, the
 * creation type, and a map of field values that take priority over the template defaults. It is a
 * mutable holder. The constructors cover several subsets of these values and the setters fill in
 * the rest. Fields that a constructor omits keep Java defaults: null for references and false for
 * extractFiled. Readers should therefore check createType, modelContFiled and data for null.
 */
package kd.conc.conbs.common.pojo;

import java.util.List;
import java.util.Map;

import kd.conc.conbs.common.enums.CreateTypeEnum;

/**
 * 生成合同弹窗确定后携带参数类
 *
 */
public class ContractCreateData {

    /**
     * 合同组织
     */
    private String orgFiled;

    /**
     * 合同分类
     */
    private String typeFiled;

    /**
     * 模板类型
     */
    private String modelContFiled;

    /**
     * 解析附件
     */
    private boolean extractFiled;

    /**
     * 附件信息
     */
    private List<Map<String,Object>> attachmentList;

    /**
     * 生成类型 接口创建，默认前端传入参数
     * {@link kd.conc.conbs.common.enums.CreateTypeEnum}
     */
    private CreateTypeEnum createType;

    /**
     * 优先于默认值的字段值（默认值来自模板）
     * key:类型
     * text：{fieldValue:""}
     * date：{fieldValue:"yyyy-MM-dd"}
     * decimal：{fieldValue:(BigDecimal)}
     * check：{fieldValue:(boolean)}
     * combo：{fieldValue:"key",entityId:"对应bos id","fieldName":"字段名称"}
     * basedata：{fieldValue:"主键",entityId:"对应bos id","fieldName":"字段名称"}
     */
    private Map<String,Object> data;

    /**
     * Leaves every field unset, for callers that fill the object through setters.
     */
    public ContractCreateData() {
    }

    /**
     * Sets all seven values. The list and map are kept as the same references the caller passed,
     * so later changes the caller makes to them show through here.
     */
    public ContractCreateData(String orgFiled, String typeFiled, String modelContFiled,
                              boolean extractFiled, List<Map<String, Object>> attachmentList,
                              CreateTypeEnum createType, Map<String, Object> data) {
        this.orgFiled = orgFiled;
        this.typeFiled = typeFiled;
        this.modelContFiled = modelContFiled;
        this.extractFiled = extractFiled;
        this.attachmentList = attachmentList;
        this.createType = createType;
        this.data = data;
    }

    /**
     * Same as the full constructor but without a creation type, so createType stays null.
     */
    public ContractCreateData(String orgFiled, String typeFiled, String modelContFiled,
                              boolean extractFiled, List<Map<String, Object>> attachmentList,
                              Map<String, Object> data) {
        this.orgFiled = orgFiled;
        this.typeFiled = typeFiled;
        this.modelContFiled = modelContFiled;
        this.extractFiled = extractFiled;
        this.attachmentList = attachmentList;
        this.data = data;
    }

    /**
     * Omits both the template type and the creation type, leaving modelContFiled and createType
     * null.
     */
    public ContractCreateData(String orgFiled, String typeFiled, boolean extractFiled,
                              List<Map<String, Object>> attachmentList, Map<String, Object> data) {
        this.orgFiled = orgFiled;
        this.typeFiled = typeFiled;
        this.extractFiled = extractFiled;
        this.attachmentList = attachmentList;
        this.data = data;
    }

    /**
     * Also leaves data null, so no override values are carried and only the template defaults
     * apply.
     */
    public ContractCreateData(String orgFiled, String typeFiled, boolean extractFiled,
                              List<Map<String, Object>> attachmentList) {
        this.orgFiled = orgFiled;
        this.typeFiled = typeFiled;
        this.extractFiled = extractFiled;
        this.attachmentList = attachmentList;
    }

    /**
     * Takes only organization, category and attachments, so extractFiled stays false and every
     * other reference stays null.
     */
    public ContractCreateData(String orgFiled, String typeFiled, List<Map<String, Object>> attachmentList) {
        this.orgFiled = orgFiled;
        this.typeFiled = typeFiled;
        this.attachmentList = attachmentList;
    }

    public CreateTypeEnum getCreateType() {
        return createType;
    }

    public void setCreateType(CreateTypeEnum createType) {
        this.createType = createType;
    }

    public String getModelContFiled() {
        return modelContFiled;
    }

    public void setModelContFiled(String modelContFiled) {
        this.modelContFiled = modelContFiled;
    }

    public boolean isExtractFiled() {
        return extractFiled;
    }

    public void setExtractFiled(boolean extractFiled) {
        this.extractFiled = extractFiled;
    }

    public String getOrgFiled() {
        return orgFiled;
    }

    public void setOrgFiled(String orgFiled) {
        this.orgFiled = orgFiled;
    }

    public String getTypeFiled() {
        return typeFiled;
    }

    public void setTypeFiled(String typeFiled) {
        this.typeFiled = typeFiled;
    }

    public List<Map<String, Object>> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<Map<String, Object>> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
