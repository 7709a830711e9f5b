/*
 * Keeps a list of paragraph strings under the "paragraphs" key of the data map inherited from
 * Result, and casts it back on read.
 */
package kd.conc.conbs.common.pojo.inspect.result;

import java.util.List;

import kd.conc.conbs.common.pojo.Result;

public class EmbeddingSearchResult extends Result {
    @SuppressWarnings("unchecked")
    public List<String> getParagraphs() {
        return (List<String>) getData().get("paragraphs");
    }

    public void setParagraphs(List<String> paragraphs) {
        getData().put("paragraphs", paragraphs);
    }
}
