/*
 * Defines how a document's text is cut into batches of id/text paragraph maps or into plain string
 * chunks. The default methods do no cutting: they return the whole content as one paragraph with
 * id "1" in one batch, or as one string, and implementations override the ones they need.
 */
package kd.conc.conbs.business.service.inspect.sharding;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文本分片处理策略
 *
 */
public interface ContentShardingStrategy {

    /**
     * 按batch分片获取文本及段落信息
     * @param content
     * @return
     */
    default List<List<Map<String, Object>>> shardingParagraphs(String content) {
        Map<String, Object> paragraph = new HashMap<>();
        paragraph.put("id", "1");
        paragraph.put("text", content);
        return Collections.singletonList(Collections.singletonList(paragraph));
    }

    /**
     * 获取文本分片
     * @param content
     * @return
     */
    default List<String> sharding(String content){
        return Collections.singletonList(content);
    }

    /**
     * 按batch分片获取文本及段落信息（向量化用）
     * @param content
     * @return
     */
    default List<List<Map<String, Object>>> shardingEmbeddingParagraphs(String content) {
        Map<String, Object> paragraph = new HashMap<>();
        paragraph.put("id", "1");
        paragraph.put("text", content);
        return Collections.singletonList(Collections.singletonList(paragraph));
    }

}
