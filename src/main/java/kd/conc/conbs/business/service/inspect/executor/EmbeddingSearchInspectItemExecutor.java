/*
 * Runs an LLM review item in two steps. search() turns the item's search rules and keywords into
 * knowledge-base vector queries, remembers each query's result in this instance, and flattens the
 * returned chunks into one list of paragraph shards through buildShardStructure. inspect() takes
 * shards from the input's chunk list, or shards the raw content when there are none. It then masks
 * private terms and submits each shard as an asynchronous GPT call, caching each task's context
 * under its returned task id. The prompt number and both query caches are instance fields, so one
 * instance keeps them across calls.
 */
package kd.conc.conbs.business.service.inspect.executor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.AIServiceHelper;
import kd.conc.conbs.business.helper.EmbeddingHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.service.inspect.sharding.ContentShardingStrategy;
import kd.conc.conbs.business.service.inspect.sharding.FixedWordShardingStrategy;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.InspectStatus;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.EmbeddingInspectParam;
import kd.conc.conbs.common.pojo.inspect.result.LLMSearchResult;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 检索+审查
 */
public class EmbeddingSearchInspectItemExecutor implements LLMInspectItemExecutor<EmbeddingInspectParam>{

    private static final Log logger = LogFactory.getLog(EmbeddingSearchInspectItemExecutor.class);

    /**
     * Maps keyword query text to its stored search results. It is filled only on a successful,
     * non-empty answer, and nothing in this class removes entries.
     */
    private final Map<String, List<Map<String, Object>>> cacheKeyWordSearchRequest = new HashMap<>(0);

    /**
     * Holds the same kind of results for search-rule questions, kept apart from keywords. Text
     * used both as a rule and as a keyword is therefore queried once in each role, with different
     * third arguments.
     */
    private final Map<String, List<Map<String, Object>>> cacheSearchRuleSearchRequest = new HashMap<>(0);

    /**
     * Splits the raw content into shards when inspect() receives no chunk list.
     */
    private final ContentShardingStrategy shardingStrategy = new FixedWordShardingStrategy();

    private String inspectPromptNumber;

    /**
     * 检索
     */
    @Override
    public LLMSearchResult search(LLMInspectItem item, EmbeddingInspectParam inputData) {

        // Starts as success. Each failure branch below overwrites the status and message and
        // returns at once, so only a result that reaches the end carries the chunk list.
        LLMSearchResult operateResult = new LLMSearchResult();
        operateResult.setStatus(InspectStatus.SUCCESS.getStatus());

        String searchRule = item.getSearchRule();
        String keyword = item.getKeyword();
        List<Map<String, Object>> cacheKeyWordSearchList = new ArrayList<>(0);
        List<Map<String, Object>> cacheSearchRuleSearchList = new ArrayList<>(0);

        // A search rule is required; an empty one ends the search with an error before the
        // knowledge base is touched.
        if (StringUtils.isNotEmpty(searchRule)){
            logger.info("searchRule不为空");
            Long knowledgeId = inputData.getKnowledgeId();
            // A zero id is treated like a missing one, and the repository existence check runs
            // only for a non-zero id.
            if (knowledgeId != null && knowledgeId != 0L && EmbeddingHelper.existRepo(knowledgeId)){
                logger.info("知识库存在");
                List<String> searchRules = new ArrayList<>();
                try{
                    // The rule may be a JSON array of questions or a plain string. A JSON array of
                    // two strings yields two rules, while plain text that fails to parse becomes
                    // the single rule.
                    searchRules.addAll((Collection) SerializationUtils.fromJsonString(searchRule, List.class));
                }catch (Exception e){
                    searchRules.add(searchRule);
                }
                // Blank entries are dropped so no empty query is sent.
                searchRules = searchRules.stream().filter(s -> StringUtils.isNotEmpty(s)).collect(Collectors.toList());

                logger.info("检索规则列表：" + SerializationUtils.toJsonString(searchRules));
                // Collects every chunk found by rules and keywords. Keys come from the running
                // counter, and each value maps a chunk id, as a string, to the chunk text;
                // buildShardStructure later flattens the whole map.
                Map<Long, Map<String, Object>> chunkMap = new HashMap<>();
                // 冗余计数器，使每次加入chunkmap中的数据的key不一样，不会覆盖
                int chunkCount = 0;
                for (String rule : searchRules){
                    // A hit reuses the stored list without calling the search service.
                    if (this.cacheSearchRuleSearchRequest.containsKey(rule)){
                        cacheSearchRuleSearchList = this.cacheSearchRuleSearchRequest.get(rule);
                        if (!cacheSearchRuleSearchList.isEmpty()){
                            // One chunkData map is built per rule and stored under each counter
                            // value it reaches, so the same map object can sit under several keys;
                            // buildShardStructure removes the repeated text.
                            Map<String, Object> chunkData = new HashMap<>(0);
                            for (Map<String, Object> data : cacheSearchRuleSearchList){
                                // Each stored entry is a search data map whose "searchResult"
                                // value is the list of Chunk objects.
                                List<Chunk> searchResultList = (List<Chunk>) data.get("searchResult");
                                if (!searchResultList.isEmpty()){
                                    for (Chunk chunk : searchResultList){
                                        Long chunkKnowledgeId = chunk.getKnowledgeId();
                                        String content = chunk.getContent();
                                        long id = chunk.getId();
                                        chunkData.put(String.valueOf(id), content);
                                        // On a cache hit the key is the counter as well.
                                        chunkMap.put((long) chunkCount, chunkData);
                                    }
                                    // The counter advances once per non-empty result list, not
                                    // once per chunk. A rule returning three chunks writes all
                                    // three into one chunkData under a single key.
                                    chunkCount++;
                                }
                            }
                            logger.info("【向量化检索审查】：审查项“" + item.getName() + "，使用问句“" + rule + "”检索的结果为：" + SerializationUtils.toJsonString(cacheSearchRuleSearchList));
                        }
                    }else {
                        try{
                            // Rule queries pass 5 as the third argument; keyword queries below
                            // pass 3.
                            Result searchResult = EmbeddingHelper.search(knowledgeId, rule, 5);
                            String searchStatus = searchResult.getStatus();
                            // Only a "success" status is used. Any other status aborts the whole
                            // search with the service's message, so chunks already gathered are
                            // not returned.
                            if ("success".equals(searchStatus)) {
                                Map<String, Object> dataMap = searchResult.getData();
                                Map<String, Object> chunkData = new HashMap<>(0);
                                // Only a non-empty data map is cached, so an empty answer is
                                // queried again on the next call with the same rule.
                                if (!dataMap.isEmpty() && cacheSearchRuleSearchList != null) {
                                    cacheSearchRuleSearchList = new ArrayList<>(0);
                                    cacheSearchRuleSearchList.add(dataMap);
                                    this.cacheSearchRuleSearchRequest.put(rule, cacheSearchRuleSearchList);
                                    for (Map<String, Object> data : cacheSearchRuleSearchList){
                                        List<Chunk> searchResultList = (List<Chunk>) data.get("searchResult");
                                        if (!searchResultList.isEmpty()){
                                            for (Chunk chunk : searchResultList){
                                                String content = chunk.getContent();
                                                long id = chunk.getId();
                                                chunkData.put(String.valueOf(id), content);
                                                chunkMap.put((long) chunkCount, chunkData);
                                            }
                                            chunkCount++;
                                        }
                                    }
                                    logger.info("【向量化检索审查】：审查项“" + item.getName() + "，使用问句“" + rule + "”检索的结果为：" + SerializationUtils.toJsonString(cacheSearchRuleSearchList));
                                }
                            }else {
                                logger.info("向量化检索失败；" + SerializationUtils.toJsonString(searchResult));
                                String errMsg = searchResult.getMsg();
                                operateResult.setStatus("error");
                                operateResult.setMsg(errMsg);
                                return operateResult;
                            }
                        }catch (Exception e){
                            // Any exception from the search call also ends the search with an
                            // error after logging it.
                            logger.info("向量化检索异常", e);
                            operateResult.setStatus("error");
                            operateResult.setMsg("向量化检索异常");
                            return operateResult;
                        }
                    }
                }

                // Keywords use the same JSON-array-or-plain-string parsing as rules. They run only
                // after every rule has been searched, so keyword chunks take higher counter keys.
                List<String> keyWords = new ArrayList<>();
                try{
                    keyWords.addAll((Collection) SerializationUtils.fromJsonString(keyword, List.class));
                }catch (Exception e){
                    keyWords.add(keyword);
                }
                keyWords = keyWords.stream().filter(s -> StringUtils.isNotEmpty(s)).collect(Collectors.toList());

                logger.info("关键字列表：" + SerializationUtils.toJsonString(keyWords));
                for (String keyWord : keyWords){
                    if (this.cacheKeyWordSearchRequest.containsKey(keyWord)){
                        cacheKeyWordSearchList = this.cacheKeyWordSearchRequest.get(keyWord);
                        // Stored lists always hold exactly one data map, because only a
                        // successful, non-empty answer is cached, so this branch processes every
                        // keyword hit.
                        if (cacheKeyWordSearchList != null){
                            Map<String, Object> chunkData = new HashMap<>(0);
                            for (Map<String, Object> data : cacheKeyWordSearchList){
                                List<Chunk> searchResultList = (List<Chunk>) data.get("searchResult");
                                if (!searchResultList.isEmpty()){
                                    for (Chunk chunk : searchResultList){
                                        String content = chunk.getContent();
                                        long id = chunk.getId();
                                        chunkData.put(String.valueOf(id), content);
                                        chunkMap.put((long) chunkCount, chunkData);
                                    }
                                    chunkCount++;
                                }
                            }
                            logger.info("【向量化检索审查】：审查项“" + item.getName() + "，使用关键字“" + keyWord + "”检索的结果为：" + SerializationUtils.toJsonString(cacheKeyWordSearchList));
                        }
                    }else {
                        try{
                            Result searchResult = EmbeddingHelper.search(knowledgeId, keyWord, 3);
                            String searchStatus = searchResult.getStatus();
                            if ("success".equals(searchStatus)) {
                                Map<String, Object> dataMap = searchResult.getData();
                                Map<String, Object> chunkData = new HashMap<>(0);
                                if (!dataMap.isEmpty() && cacheKeyWordSearchList != null) {
                                    cacheKeyWordSearchList = new ArrayList<>(0);
                                    cacheKeyWordSearchList.add(dataMap);
                                    this.cacheKeyWordSearchRequest.put(keyWord, cacheKeyWordSearchList);
                                    for (Map<String, Object> data : cacheKeyWordSearchList){
                                        List<Chunk> searchResultList = (List<Chunk>) data.get("searchResult");
                                        if (!searchResultList.isEmpty()){
                                            for (Chunk chunk : searchResultList){
                                                String content = chunk.getContent();
                                                long id = chunk.getId();
                                                chunkData.put(String.valueOf(id), content);
                                                chunkMap.put((long) chunkCount, chunkData);
                                            }
                                            chunkCount++;
                                        }
                                    }
                                    logger.info("【向量化检索审查】：审查项“" + item.getName() + "，使用关键字“" + keyWord + "”检索的结果为：" + SerializationUtils.toJsonString(cacheKeyWordSearchList));
                                }
                            }else {
                                logger.info("关键词检索失败：" + SerializationUtils.toJsonString(searchResult));
                                String errMsg = searchResult.getMsg();
                                operateResult.setStatus("error");
                                operateResult.setMsg(errMsg);
                                return operateResult;
                            }
                        }catch (Exception e){
                            logger.info("关键词检索异常", e);
                            operateResult.setStatus("error");
                            operateResult.setMsg("关键词检索异常");
                            return operateResult;
                        }
                    }
                }

                // 最终结果，先用空格占位
                String content = "     ";
                // With no chunks at all the search still succeeds and returns an empty chunk list.
                List<List<Map<String, Object>>> chunkList = new ArrayList<>(0);
                if (!chunkMap.isEmpty()){
                    chunkList = buildShardStructure(chunkMap);
                }

                logger.info("【向量化检索审查】：审查项“" + item.getName() + "”的最终检索结果是“" + content + "”。");
                // The shards are returned under the "chunkList" key; the content string above is
                // only logged.
                operateResult.put("chunkList", chunkList);
                operateResult.setStatus("success");
                return operateResult;
            }else {
                // A null or zero knowledge id and a missing repository lead to this same error.
                logger.info("向量化失败或知识库不存在");
                operateResult.setStatus(InspectStatus.ERROR.getStatus());
                operateResult.setMsg(ResManager.loadKDString("向量化失败，请重新进行向量化。", "EmbeddingSearchInspectItemExecutor_5", "conc-conbs", new Object[0]));
                return operateResult;
            }
        }else {
            logger.info("searchRule为空");
            operateResult.setStatus(InspectStatus.ERROR.getStatus());
            operateResult.setMsg(ResManager.loadKDString("检索规则为空。", "EmbeddingSearchInspectItemExecutor_1", "conc-conbs", new Object[0]));
            return operateResult;
        }

    }

    /**
     * 审查
     */
    @Override
    public LLMSearchResult inspect(LLMInspectItem item, EmbeddingInspectParam inputData) {

        LLMSearchResult llmSearchResult = new LLMSearchResult();
        llmSearchResult.setStatus(InspectStatus.SUCCESS.getStatus());

        // A null content becomes the literal "content". The empty-content error below therefore
        // fires only for an empty string, and when there is also no chunk list, that literal is
        // what gets sharded.
        String content = Optional.ofNullable(inputData.getContent()).orElseGet(() -> "content");
        String taskId = inputData.getTaskId();
        // Precomputed shards from the input take priority; the raw content is sharded only when
        // this list is null or empty.
        List<List<Map<String, Object>>> shardings = Optional.ofNullable(inputData.getChunkList()).orElseGet(() -> new ArrayList<>(0));

        if (StringUtils.isNotEmpty(content)){

            // The prompt number is read once from the review parameters and kept in the field. If
            // it comes back empty, the lookup is repeated on the next call.
            if (StringUtils.isEmpty(this.inspectPromptNumber)){
                Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
                if (inspectParams != null){
                    this.inspectPromptNumber = (String) inspectParams.get("inspectprompt");
                }
            }

            // Without a prompt number no GPT call is made, and the item fails with a prompt error.
            if (StringUtils.isNotEmpty(this.inspectPromptNumber)){
                if (shardings.isEmpty()){
                    shardings = shardingStrategy.shardingEmbeddingParagraphs(content);
                }
                // A null result from the sharding strategy is reported as a sharding error.
                if (shardings != null){
                    // Passed unchanged to every asynchronous GPT call below as its callback
                    // target.
                    Map<String, String> callBackInfo = new HashMap<>();
                    callBackInfo.put("cloudId", "conc");
                    callBackInfo.put("appId", "conbs");
                    callBackInfo.put("serviceName", "AsyncGptInspectCallBackService");
                    callBackInfo.put("methodName", "callBack");

                    // An empty item name, rule, business type or position is left out of these
                    // prompt variables rather than stored as an empty string.
                    Map<String, String> varParams = new HashMap<>();

                    String inspectItemName = item.getName();
                    if (StringUtils.isNotEmpty(inspectItemName)) {
                        varParams.put("inspectitem", inspectItemName);
                    }

                    String inspectRule = item.getInspectRule();
                    if (StringUtils.isNotEmpty(inspectRule)) {
                        varParams.put("inspectrule", inspectRule);
                    }

                    if (inputData != null) {
                        String typeOfContract = inputData.getBizType();
                        if (StringUtils.isNotEmpty(typeOfContract)) {
                            varParams.put("typeofcontract", typeOfContract);
                        }

                        String position = inputData.getPosition();
                        if (StringUtils.isNotEmpty(position)) {
                            varParams.put("position", position);
                        }
                    }

                    // Map中会记录脱敏的大模型id与实际信息的Map，回显脱敏信息时要用
                    Boolean isInspectSuccess = true;
                    // privacyInfo maps original text to its replacement. reversePrivacyInfo
                    // records each replacement back to its original. It is declared outside the
                    // shard loop, so the map cached for a later shard also holds pairs found in
                    // earlier shards.
                    Map<String, String> privacyInfo = inputData.getPrivacyInfo();
                    Map<String, String> reversePrivacyInfo = new HashMap<>();
                    String msg = "";

                    // Each shard becomes its own asynchronous GPT task. Three shards give three
                    // task ids, each cached with shardingQty 3; a null shard is skipped but still
                    // counted in that total.
                    for (int j = 0; j < shardings.size(); j++) {
                        List<Map<String, Object>> inputs = shardings.get(j);
                        if (inputs != null){
                            // Input maps are copied one level deep. Masking then rewrites "text"
                            // only in the copies, and the shard cached below as shardingData stays
                            // unmasked.
                            List<Map<String, Object>> curInputs = new ArrayList<>(inputs.size());
                            for (Map<String, Object> input : inputs ) {
                                Map<String, Object> curInputCopy = new HashMap<>(input);
                                curInputs.add(curInputCopy);
                            }
                            if (privacyInfo != null){
                                for ( Map<String, Object> curInput : curInputs) {
                                    String text = (String) curInput.get("text");
                                    if (StringUtils.isNotEmpty(text) && privacyInfo != null) {
                                        logger.info("数据脱敏前，文本长度：" + text.length());
                                        for (Map.Entry<String, String> entry : privacyInfo.entrySet()) {
                                            String privacyKey = entry.getKey();
                                            String privacyValue = entry.getValue();
                                            // Keys that are blank after trimming are skipped.
                                            // Every other key found in the text is replaced
                                            // throughout: with "Party X" mapped to "P1", "Party X
                                            // pays Party X" becomes "P1 pays P1", and P1 maps back
                                            // to Party X.
                                            if (StringUtils.isNotEmpty(privacyKey.trim()) && text.contains(privacyKey)) {
                                                text = text.replace(privacyKey,
                                                        privacyInfo.getOrDefault(privacyKey, " "));
                                                if (StringUtils.isNotEmpty(privacyValue)){
                                                    reversePrivacyInfo.put(privacyValue, privacyKey);
                                                }
                                            }
                                        }
                                        curInput.put("text", text);
                                        logger.info("数据脱敏后：" + text);
                                    }
                                }

                                // The prompt variables are masked with the same pairs. varParams
                                // is shared by all shards, so once a shard has masked it, its
                                // values stay masked for later shards.
                                if (varParams != null){
                                    logger.info("变量脱敏前：" + SerializationUtils.toJsonString(varParams));
                                    for (Map.Entry<String, String> entry : varParams.entrySet()){
                                        String key = entry.getKey();
                                        String value = entry.getValue();
                                        if (StringUtils.isNotEmpty(value)){
                                            for (Map.Entry<String, String> privacyEntry : privacyInfo.entrySet()){
                                                String privacyKey = privacyEntry.getKey();
                                                String privacyValue = privacyEntry.getValue();
                                                if (StringUtils.isNotEmpty(privacyKey.trim()) && value.contains(privacyKey)){
                                                    value = value.replace(privacyKey, privacyInfo.getOrDefault(privacyKey, " "));
                                                    varParams.put(key, value);
                                                    if (StringUtils.isNotEmpty(privacyValue)){
                                                        reversePrivacyInfo.put(privacyValue, privacyKey);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    logger.info("变量脱敏后：" + SerializationUtils.toJsonString(varParams));
                                }
                            }
                            // The shard is sent as a JSON array of its masked copies, together
                            // with the prompt number, the variables and the callback target.
                            Map<String, Object> response = AIServiceHelper.asyncCallGpt(inspectPromptNumber, SerializationUtils.toJsonString(curInputs), varParams, callBackInfo, true);
                            String status = (String) response.get("status");
                            // The first failed submission stops the loop. Shards already submitted
                            // keep their tasks and cache entries, and the item is reported as an
                            // error with that message.
                            if (!"success".equals(status)) {
                                isInspectSuccess = false;
                                msg = (String) response.get("msg");
                                break;
                            }
                            // Task context is cached only when a GPT task id comes back. It stores
                            // the item, the unmasked shard, every shard, the total count and the
                            // caller's task id under that id.
                            String gptTaskId = (String) response.get("taskId");
                            if (StringUtils.isNotEmpty(gptTaskId)){
                                Map<String, Object> taskInfo = new HashMap<>();
                                taskInfo.put("item", item);
                                taskInfo.put("shardingQty", shardings.size());
                                taskInfo.put("taskId", taskId);
                                taskInfo.put("shardingData", inputs);
                                taskInfo.put("allShardingData", shardings);
                                MsconAppCacheHelper.put(gptTaskId, taskInfo);
                                logger.info("审查gptTaskId：" + gptTaskId + ",文本信息:" + SerializationUtils.toJsonString(curInputs));
                                if (reversePrivacyInfo != null && !reversePrivacyInfo.isEmpty()){
                                    // The reverse privacy map is cached under the same task id
                                    // with a "privacy_" prefix, and only when some masking has
                                    // happened.
                                    MsconAppCacheHelper.put("privacy_" + gptTaskId, reversePrivacyInfo);
                                }
                            }
                        }
                    }

                    // Success here means every shard was submitted, not reviewed, which is why the
                    // status is set to running.
                    if (isInspectSuccess){
                        llmSearchResult.setStatus(InspectStatus.RUNNING.getStatus());
                    } else {
                        llmSearchResult.setStatus(InspectStatus.ERROR.getStatus());
                        llmSearchResult.setMsg(msg);
                    }
                    return llmSearchResult;
                }else {
                    llmSearchResult.setStatus(InspectStatus.ERROR.getStatus());
                    llmSearchResult.setMsg(ResManager.loadKDString("内容分片异常。", "EmbeddingSearchInspectItemExecutor_2", "conc-conbs", new Object[0]));
                    return llmSearchResult;
                }
            }else {
                llmSearchResult.setStatus(InspectStatus.ERROR.getStatus());
                llmSearchResult.setMsg(ResManager.loadKDString("获取审查提示词异常。", "EmbeddingSearchInspectItemExecutor_3", "conc-conbs", new Object[0]));
                return llmSearchResult;
            }
        }else {
            llmSearchResult.setStatus(InspectStatus.ERROR.getStatus());
            llmSearchResult.setMsg(ResManager.loadKDString("文本内容不能为空。", "EmbeddingSearchInspectItemExecutor_4", "conc-conbs", new Object[0]));
            return llmSearchResult;
        }

    }

    /**
     * 构建分片的上下文数据
     * @param chunkMap
     * @return
     */
    public static List<List<Map<String, Object>>> buildShardStructure(Map<?, Map<String, Object>> chunkMap) {
        List<List<Map<String, Object>>> result = new ArrayList<>();

        // An empty input gives an empty outer list. Any non-empty input gives an outer list with
        // exactly one element.
        if (chunkMap.isEmpty()){
            return result;
        }

        // 用于保存去重后的文本（排除id的影响）
        Set<Object> processedTexts = new HashSet<>();
        // Paragraphs from all chunks go into this single list, in the iteration order of
        // chunkMap's values.
        List<Map<String, Object>> shardList = new ArrayList<>();

        // Matches a paragraph that starts with PAGE followed by whitespace and later contains
        // MERGEFORMAT, such as a leftover page-number field.
        Pattern pattern = Pattern.compile("^PAGE\\s+.*MERGEFORMAT");

        // 遍历外层Map
        for (Map<String, Object> innerMap : chunkMap.values()) {
            // Texts are deduplicated by value across all inner maps, so a chunk stored under
            // several counter keys or returned by several queries is split only once. The original
            // chunk ids are dropped.
            innerMap.forEach((key, value) -> {
                // 有重复的sharding内容时，取第一个即可，不用都分发到GPT那边
                if (processedTexts.add(value)) {
                    // 处理换行符
                    String[] paragraphs = ((String)value).replaceAll("\n", "\r").split(Pattern.quote("\r"));
                    // \n is turned into \r before splitting on \r, so \r\n produces an empty piece
                    // that is skipped. For example, "a\r\nb" splits into a, an empty piece and b,
                    // which gives two shards.
                    for(String paragraph : paragraphs) {
                        // 判断是否为空，再进行处理
                        if (StringUtils.isNotEmpty(paragraph)){
                            // 去掉前后的空格
                            paragraph = paragraph.trim();
                            // 去掉控制字符及域代码残留
                            paragraph = paragraph.replaceAll("[\\p{Cntrl}&&[^\n\r\t]]", "")
                                    .replaceAll("÷","")
                                    .replaceAll("FORMTEXT", "")
                                    .replace('\\', ' ');
                            // 对PAGE 1 \* MERGEFORMAT也做处理
                            if (pattern.matcher(paragraph).find()){
                                // The emptiness check ran before cleaning, so a page-field
                                // paragraph is emptied rather than skipped and still yields a
                                // shard with empty text.
                                paragraph = "";
                            }
                            // Each shard gets a new random 12-character alphanumeric id, so the
                            // same text gets different ids on different calls.
                            Map<String, Object> sharding = new HashMap<>();
                            //生成指定长度的随机字符串
                            String newId = RandomStringUtils.randomAlphanumeric(12);
                            sharding.put("text", paragraph);
                            sharding.put("id", newId);
                            shardList.add(sharding);
                        }
                    }
                }
            });
        }

        // The single outer element matches the list-of-shards shape inspect() walks, so all
        // retrieved paragraphs go out as one GPT request.
        List<List<Map<String, Object>>> outerLayer = new ArrayList<>();
        outerLayer.add(shardList);

        return outerLayer;
    }
}
