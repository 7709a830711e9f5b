/*
 * Carries the query for a paged list of review records and is Serializable so it can be passed
 * between services. pageNo starts at 1 and pageSize at 20. The filters schemaId, executeStatus,
 * reviewResult, reviewStance, createTime and bizBillId stay null until set, and no setter checks
 * its input.
 */
package kd.conc.conbs.common.pojo.agent;

import java.io.Serializable;

/**
 * 分页查询审查记录入参
 */
public class ReviewRecordPageParam implements Serializable {

    /**
     * 第几页
     */
    private int pageNo = 1;

    /**
     * 每页数量
     */
    private int pageSize = 20;

    /**
     * 审查方案ID
     */
    private Long schemaId;

    /**
     * 执行状态
     */
    private String executeStatus;

    /**
     * 审查结果
     */
    private String reviewResult;

    /**
     * 审查立场
     */
    private String reviewStance;

    /**
     * 记录创建时间
     */
    private String[] createTime;

    /**
     * 业务标识
     */
    private String bizBillId;

    public int getPageNo() {
        return pageNo;
    }

    /**
     * Any int is stored as given, including zero or negative values; nothing here checks the
     * range.
     */
    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Any int is stored as given, so a zero or negative page size reaches the caller unchanged.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getReviewResult() {
        return reviewResult;
    }

    public void setReviewResult(String reviewResult) {
        this.reviewResult = reviewResult;
    }

    public String getReviewStance() {
        return reviewStance;
    }

    public void setReviewStance(String reviewStance) {
        this.reviewStance = reviewStance;
    }

    public String[] getCreateTime() {
        return createTime;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show through
     * getCreateTime, and the array length is not checked.
     */
    public void setCreateTime(String[] createTime) {
        this.createTime = createTime;
    }

    public String getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(String bizBillId) {
        this.bizBillId = bizBillId;
    }
}
