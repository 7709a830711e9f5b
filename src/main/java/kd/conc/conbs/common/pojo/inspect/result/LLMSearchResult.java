package kd.conc.conbs.common.pojo.inspect.result;

import kd.conc.conbs.common.pojo.Result;

/**
 * 大模型检索/审查结果，检索内容放在数据的 "content"、"chunkList" 键下
 */
public class LLMSearchResult extends Result {
}
