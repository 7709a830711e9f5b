// Stand-in for the platform's chunk of a vectorised text: its id, the entity and knowledge record it comes from, and its text.
package kd.bos.gptas.api.vector;

public class Chunk {
    private final Long id;
    private final String entityId;
    private final Long knowledgeId;
    private final String content;

    public Chunk(Long id, String entityId, Long knowledgeId, String content) {
        this.id = id;
        this.entityId = entityId;
        this.knowledgeId = knowledgeId;
        this.content = content;
    }

    public Long getId() {
        return id;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public String getContent() {
        return content;
    }
}
