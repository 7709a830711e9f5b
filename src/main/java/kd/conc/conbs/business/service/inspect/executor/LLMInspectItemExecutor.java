/*
 * Contract for LLM-backed review items: search() gathers the material for an item, and inspect()
 * submits it for review.
 */
package kd.conc.conbs.business.service.inspect.executor;

import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.InspectParam;
import kd.conc.conbs.common.pojo.inspect.result.LLMSearchResult;

public interface LLMInspectItemExecutor<T extends InspectParam> {

    /**
     * 检索
     */
    LLMSearchResult search(LLMInspectItem item, T t);

    /**
     * 审查
     */
    LLMSearchResult inspect(LLMInspectItem item, T t);
}
