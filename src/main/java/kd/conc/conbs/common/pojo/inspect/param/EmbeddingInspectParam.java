package kd.conc.conbs.common.pojo.inspect.param;

import java.util.List;
import java.util.Map;

public class EmbeddingInspectParam extends InspectParam {
    // 批注位置（审查立场）
    private String position;
    // 业务类型（合同类型）
    private String bizType;
    // 知识库id
    private Long repoId;
    // 资源向量化id
    private Long knowledgeId;
    // 隐私信息
    private Map<String, String> privacyInfo;
    // 待审查内容
    private String content;
    // 检索到的分片
    private List<List<Map<String, Object>>> chunkList;

    public EmbeddingInspectParam(String taskId) {
        super(taskId);
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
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

    public Map<String, String> getPrivacyInfo() {
        return privacyInfo;
    }

    public void setPrivacyInfo(Map<String, String> privacyInfo) {
        this.privacyInfo = privacyInfo;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<List<Map<String, Object>>> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<List<Map<String, Object>>> chunkList) {
        this.chunkList = chunkList;
    }
}
