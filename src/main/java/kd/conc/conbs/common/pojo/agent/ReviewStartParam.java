/*
 * Serializable input for starting a review: which scheme, which file and version, the business
 * bill, the stance and optional rule ids.
 */
package kd.conc.conbs.common.pojo.agent;

import java.io.Serializable;
import java.util.List;

/**
 * 发起审查入参
 */
public class ReviewStartParam implements Serializable {

    /**
     * 审查方案ID
     */
    private Long schemaId;

    /**
     * 文件ID
     */
    private String fileId;

    /**
     * 文件版本
     */
    private String fileVersion;

    /**
     * 业务标识
     */
    private String bizBillId;

    /**
     * 审查立场
     */
    private String reviewStance;

    /**
     * 审查规则ID（为空时不传）
     */
    private List<Long> ruleIds;

    /**
     * Boxed, so an unset scheme id reads as null rather than zero.
     */
    public Long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public String getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(String bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getReviewStance() {
        return reviewStance;
    }

    public void setReviewStance(String reviewStance) {
        this.reviewStance = reviewStance;
    }

    /**
     * Null until set; the list reference is held without copying.
     */
    public List<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(List<Long> ruleIds) {
        this.ruleIds = ruleIds;
    }
}
