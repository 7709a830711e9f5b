/*
 * Locates one risk point in the source text by an id, a per-source sequence number, the source
 * that was hit and the paragraph that contains it.
 */
package kd.conc.conbs.common.pojo.inspect;

/**
 * 原文段落（风险点位置）
 */
public class OriginalParagraph {
    // 风险点标识，如 risk_point_xxxxxx
    private String id;
    // 同一来源下的序号，从1开始
    private Integer index;
    // 来源（命中的关键词或原文）
    private String source;
    // 段落内容
    private String paragraph;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    /**
     * Nothing here enforces the numbering; the caller assigns it.
     */
    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getParagraph() {
        return paragraph;
    }

    public void setParagraph(String paragraph) {
        this.paragraph = paragraph;
    }
}
