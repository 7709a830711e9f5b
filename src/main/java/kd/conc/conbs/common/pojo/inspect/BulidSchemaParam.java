/*
 * Carries everything a schema builder needs for one bill: the text to inspect, the bill's entity
 * and id, the chosen scheme and privacy data. It also holds the stance, contract type, red-line
 * clauses, template url and counterparties. All fields start null and are filled through setters,
 * with no checks.
 */
package kd.conc.conbs.common.pojo.inspect;

import java.util.List;
import java.util.Map;

/**
 * 构建审查方案的入参
 */
public class BulidSchemaParam {
    // 待检查的文本内容
    private String content;
    // 单据的实体
    private String entity;
    // 单据的主键id
    private Object billId;
    // 检查方案id
    private Object inspectSchemaId;
    // 隐私信息
    private Map<String, String> privacyInfo;
    // 审查立场
    private String inspectPosition;
    // 合同类型
    private String contractType;
    // 红线条款信息
    private List<Map<String, String>> redClauseMapList;
    // 模板文件下载路径
    private String url;
    // 相对方主体
    private List<Subject> subjects;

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
     * Holds the scheme id as a plain Object, the same form InspectSchemaHelper.match returns.
     */
    public Object getInspectSchemaId() {
        return inspectSchemaId;
    }

    public void setInspectSchemaId(Object inspectSchemaId) {
        this.inspectSchemaId = inspectSchemaId;
    }

    public Map<String, String> getPrivacyInfo() {
        return privacyInfo;
    }

    public void setPrivacyInfo(Map<String, String> privacyInfo) {
        this.privacyInfo = privacyInfo;
    }

    public String getInspectPosition() {
        return inspectPosition;
    }

    public void setInspectPosition(String inspectPosition) {
        this.inspectPosition = inspectPosition;
    }

    public String getContractType() {
        return contractType;
    }

    public void setContractType(String contractType) {
        this.contractType = contractType;
    }

    /**
     * Each map describes one clause; ClauseInspectItem holds its clauses in the same list-of-maps
     * shape.
     */
    public List<Map<String, String>> getRedClauseMapList() {
        return redClauseMapList;
    }

    public void setRedClauseMapList(List<Map<String, String>> redClauseMapList) {
        this.redClauseMapList = redClauseMapList;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Held as given, without copying.
     */
    public List<Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Subject> subjects) {
        this.subjects = subjects;
    }
}
