/*
 * Serializable parameter that holds only a reviewRecordId, kept as a String, used to ask for the
 * result of one review record.
 */
package kd.conc.conbs.common.pojo.agent;

import java.io.Serializable;

/**
 * 查询审查结果入参
 */
public class ReviewResultParam implements Serializable {

    /**
     * 审查记录ID
     */
    private String reviewRecordId;

    public String getReviewRecordId() {
        return reviewRecordId;
    }

    public void setReviewRecordId(String reviewRecordId) {
        this.reviewRecordId = reviewRecordId;
    }
}
