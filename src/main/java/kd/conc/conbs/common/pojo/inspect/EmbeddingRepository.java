/*
 * Tracks how one piece of content was vectorized into a knowledge base: the repository and
 * knowledge ids, the last run's status, a hash of the content and the record row that stores it.
 */
package kd.conc.conbs.common.pojo.inspect;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 向量化知识库信息
 */
public class EmbeddingRepository {
    // 知识库id
    private Long repoId;
    // 资源向量化id
    private Long knowledgeId;
    // 上一次向量化状态：success、error、running
    private String status;
    // 向量化内容的哈希码
    private String contentHashCode;
    // 向量化记录（mscon_embedding）
    private DynamicObject embeddingRecord;

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Stored as text, so hashes are compared as strings.
     */
    public String getContentHashCode() {
        return contentHashCode;
    }

    public void setContentHashCode(String contentHashCode) {
        this.contentHashCode = contentHashCode;
    }

    /**
     * Returns the DynamicObject itself, so changes to it show in the record held here.
     */
    public DynamicObject getEmbeddingRecord() {
        return embeddingRecord;
    }

    public void setEmbeddingRecord(DynamicObject embeddingRecord) {
        this.embeddingRecord = embeddingRecord;
    }
}
