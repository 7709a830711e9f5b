/*
 * Sends contract text to a large language model asynchronously, in two phases. search cuts the
 * plain text into fixed-word shards and submits one call per shard with a search rule. inspect
 * groups the text into paragraph shards and submits each as JSON with the inspection rule. Both
 * phases swap privacy keys for their mapped values before sending. For each call they cache the
 * context under the returned task id, and the reverse mapping under "privacy_" plus that id, for
 * the callback service named in the call. A result of RUNNING means every shard was accepted;
 * ERROR means setup or a submission failed.
 */
package kd.conc.conbs.business.service.inspect.executor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.AIServiceHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.service.inspect.sharding.ContentShardingStrategy;
import kd.conc.conbs.business.service.inspect.sharding.FixedWordShardingStrategy;
import kd.conc.conbs.common.pojo.inspect.InspectStatus;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.LLMInspectParam;
import kd.conc.conbs.common.pojo.inspect.result.LLMSearchResult;

public class LLMSearchInspectItemExecutor implements LLMInspectItemExecutor<LLMInspectParam> {

    private static final Log logger = LogFactory.getLog(LLMSearchInspectItemExecutor.class);

    /**
     * One strategy serves both phases: search uses its plain string shards, and inspect uses its
     * paragraph-grouped shards.
     */
    private final ContentShardingStrategy shardingStrategy = new FixedWordShardingStrategy();
    /**
     * Read from the inspect parameters under "inspectsearchprompt" on the first search that needs
     * it, then kept on the instance. Once it is non-empty, a later settings change is not seen by
     * this instance.
     */
    private String searchPromptNumber;
    /**
     * Holds the search rules whose shards were all submitted by this instance. A repeat search for
     * the same rule returns RUNNING without calling the model again.
     */
    private final Set<String> searchRuleCache = new HashSet<>();
    /**
     * Loaded lazily from the inspect parameters under "inspectprompt", in the same way as
     * searchPromptNumber.
     */
    private String inspectPromptNumber;

    @Override
    public LLMSearchResult search(LLMInspectItem item, LLMInspectParam inputData) {
        LLMSearchResult operateResult = new LLMSearchResult();
        operateResult.setStatus(InspectStatus.SUCCESS.getStatus());
        String searchRule = item.getSearchRule();
        if (StringUtils.isNotEmpty(searchRule)) {
            // Checked before any other work, so a rule already in the cache costs no model calls.
            if (!searchRuleCache.contains(searchRule)) {
                // 合同文本
                String content = inputData.getContent();
                if (StringUtils.isNotEmpty(content)) {
                    // 检索提示词
                    if (StringUtils.isEmpty(this.searchPromptNumber)) {
                        Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
                        if (inspectParams != null) {
                            this.searchPromptNumber = (String) inspectParams.get("inspectsearchprompt");
                        }
                    }
                    if (StringUtils.isNotEmpty(this.searchPromptNumber)) {
                        List<String> shardings = this.shardingStrategy.sharding(content);
                        // A null shard list is reported as ERROR with a sharding message; no calls
                        // are made.
                        if (shardings != null) {
                            // 提示词中的变量参数
                            // searchitem
                            Map<String, String> varParams = new HashMap<>();
                            List<String> searchRules = new ArrayList<>();
                            // The rule may be a JSON array, of which only the first element is
                            // sent. For example, '["deposit","penalty"]' yields "deposit". Plain
                            // text such as 'deposit' fails to parse, and the catch uses the whole
                            // string.
                            try {
                                searchRules.addAll((Collection) SerializationUtils.fromJsonString(searchRule, List.class));
                            } catch (Exception e) {
                                searchRules.add(searchRule);
                                logger.error("检索规则转换异常：" + e);
                            }
                            varParams.put("searchitem", searchRules.get(0));
                            varParams.put("typeofcontract", inputData.getBizType());
                            // 回调数据
                            Map<String, String> callBackInfo = new HashMap<>();
                            callBackInfo.put("cloudId", "conc");
                            callBackInfo.put("appId", "conbs");
                            callBackInfo.put("serviceName", "AsyncGptSearchCallBackService");
                            callBackInfo.put("methodName", "callBack");
                            // 执行结果标识
                            Boolean isSearchSuccess = Boolean.TRUE;
                            Map<String, String> privacyInfo = inputData.getPrivacyInfo();
                            // Maps each masked value back to its original key. It is shared by all
                            // shards, so it only grows as later shards mask more keys.
                            Map<String, String> reversePrivacyInfo = new HashMap<>();
                            for (int j = 0; j < shardings.size(); j++) {
                                String input = shardings.get(j);
                                // A shard is masked only when it is non-empty and privacy info
                                // exists; otherwise it is sent unchanged.
                                if(StringUtils.isNotEmpty(input) && privacyInfo != null){
                                    logger.info("数据脱敏前，文本长度：" + input.length());
                                    for (Map.Entry<String, String> entry : privacyInfo.entrySet()) {
                                        String privacyKey = entry.getKey();
                                        String privacyValue = entry.getValue();
                                        // Blank keys are skipped. Every occurrence of a key is
                                        // replaced by its mapped value, and the reverse entry is
                                        // recorded only when that value is non-empty. Example:
                                        // with {"ALPHA":"[P1]"}, the shard "ALPHA pays" becomes
                                        // "[P1] pays" and the reverse map gains "[P1]"->"ALPHA".
                                        if(StringUtils.isNotEmpty(privacyKey.trim()) && input.contains(privacyKey)) {
                                            input = input.replace(privacyKey, privacyInfo.getOrDefault(privacyKey, " ") );
                                            if(StringUtils.isNotEmpty(privacyValue)){
                                                reversePrivacyInfo.put(privacyValue, privacyKey);
                                            }
                                        }
                                    }
                                    logger.info("数据脱敏后：" + input);

                                    // The prompt variables are masked too, and varParams is
                                    // overwritten in place. Because varParams is reused for every
                                    // shard, later shards send the already-masked values.
                                    if (varParams != null) {
                                        logger.info("变量脱敏前：" + SerializationUtils.toJsonString(varParams));
                                        for (Map.Entry<String, String> paramEntry : varParams.entrySet()) {
                                            String key = paramEntry.getKey();
                                            String value = paramEntry.getValue();
                                            if(StringUtils.isNotEmpty(value)){
                                                for (Map.Entry<String, String> entry : privacyInfo.entrySet()) {
                                                    String privacyKey = entry.getKey();
                                                    String privacyValue = entry.getValue();

                                                    if(StringUtils.isNotEmpty(privacyKey.trim()) && value.contains(privacyKey)) {
                                                        value = value.replace(privacyKey, privacyInfo.getOrDefault(privacyKey, " ") );
                                                        varParams.put(key, value);
                                                        if(StringUtils.isNotEmpty(privacyValue)){
                                                            reversePrivacyInfo.put(privacyValue, privacyKey);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        logger.info("变量脱敏后：" + SerializationUtils.toJsonString(varParams));
                                    }
                                }

                                // The response map is read for "status", "msg" and "taskId". Each
                                // shard is sent as its own async task with the same prompt,
                                // variables and callback.
                                Map<String, Object> response = AIServiceHelper.asyncCallGpt(this.searchPromptNumber, input, varParams, callBackInfo, true);
                                String status = (String) response.get("status");
                                // The first rejected shard stops the loop and its message becomes
                                // the result. Shards submitted before it stay submitted. The rule
                                // is not cached, so a retry resubmits every shard.
                                if (!"success".equals(status)) {
                                    isSearchSuccess = Boolean.FALSE;
                                    operateResult.setMsg((String) response.get("msg"));
                                    operateResult.setStatus(InspectStatus.ERROR.getStatus());
                                    break;
                                }
                                String gptTaskId = (String) response.get("taskId");
                                // Context is cached only when a task id comes back. A success
                                // response without an id still counts as accepted.
                                if (StringUtils.isNotEmpty(gptTaskId)) {
                                    // Stored per task so the callback side can restore original
                                    // text. Because the map accumulates, a later shard's entry
                                    // also holds mappings made for earlier shards.
                                    if(reversePrivacyInfo != null && !reversePrivacyInfo.isEmpty()) {
                                        MsconAppCacheHelper.put("privacy_" +gptTaskId, reversePrivacyInfo);
                                    }
                                    // Records, per model task, the search rule, the owning
                                    // inspection task id and the total shard count.
                                    Map<String, Object> taskInfo = new HashMap<>();
                                    taskInfo.put("searchRule", item.getSearchRule());
                                    taskInfo.put("taskId", inputData.getTaskId());
                                    taskInfo.put("shardingQty", shardings.size());

                                    // 检索任务的meta信息保存到缓存中
                                    logger.info("将大模型检索“" + item.getSearchRule() + "”分片的第" + (j + 1) + "条任务（gptTaskId=" + gptTaskId + ")的上下文信息放入缓存。");
                                    MsconAppCacheHelper.put(gptTaskId, taskInfo);
                                }
                            }
                            // Caching the rule only after full success lets a failed rule be
                            // submitted again on the next call.
                            if (isSearchSuccess) {
                                // 成功
                                this.searchRuleCache.add(item.getSearchRule());
                                operateResult.setStatus(InspectStatus.RUNNING.getStatus());
                            }
                            return operateResult;
                        } else {
                            operateResult.setStatus(InspectStatus.ERROR.getStatus());
                            operateResult.setMsg(ResManager.loadKDString("内容分片异常。", "LLMSearchInspectItemExecutor_0", "conc-conbs", new Object[0]));
                            return operateResult;
                        }
                    } else {
                        operateResult.setStatus(InspectStatus.ERROR.getStatus());
                        operateResult.setMsg(ResManager.loadKDString("获取检索提示词异常。", "LLMSearchInspectItemExecutor_1", "conc-conbs", new Object[0]));
                        return operateResult;
                    }
                } else {
                    // Empty text is treated as passed without any call, and the rule is not
                    // cached.
                    operateResult.setStatus(InspectStatus.SUCCESS.getStatus());
                    operateResult.setMsg(ResManager.loadKDString("文本内容为空，审查通过。", "LLMSearchInspectItemExecutor_2", "conc-conbs", new Object[0]));
                    return operateResult;
                }
            } else {
                operateResult.setStatus(InspectStatus.RUNNING.getStatus());
                return operateResult;
            }
        } else {
            operateResult.setStatus(InspectStatus.ERROR.getStatus());
            operateResult.setMsg(ResManager.loadKDString("检索规则为空。", "LLMSearchInspectItemExecutor_3", "conc-conbs", new Object[0]));
            return operateResult;
        }
    }

    @Override
    public LLMSearchResult inspect(LLMInspectItem item, LLMInspectParam inputData) {
        LLMSearchResult llmSearchResult = new LLMSearchResult();
        llmSearchResult.setStatus(InspectStatus.SUCCESS.getStatus());
        String content = inputData.getContent();
        String taskId = inputData.getTaskId();
        // 合同文本
        if(StringUtils.isNotEmpty(content)){
            if(StringUtils.isEmpty(this.inspectPromptNumber)){
                Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
                if(inspectParams != null){
                    this.inspectPromptNumber = (String) inspectParams.get("inspectprompt");
                }
            }
            if(StringUtils.isNotEmpty(this.inspectPromptNumber)){
                // Each shard is a list of paragraph maps, and the text sent to the model is read
                // from their "text" entries.
                List<List<Map<String, Object>>> shardings = this.shardingStrategy.shardingParagraphs(content);
                if(shardings != null){
                    // 回调数据
                    Map<String, String> callBackInfo = new HashMap<>();
                    callBackInfo.put("cloudId","conc");
                    callBackInfo.put("appId","conbs");
                    callBackInfo.put("serviceName","AsyncGptInspectCallBackService");
                    callBackInfo.put("methodName", "callBack");
                    // Only non-empty values are added, so the prompt may receive any subset of
                    // inspectitem, inspectrule, typeofcontract and position.
                    Map<String, String> varParams = new HashMap<>();
                    String inspectItemName = item.getName();
                    if (StringUtils.isNotEmpty(inspectItemName)) {
                        varParams.put("inspectitem", inspectItemName);
                    }
                    String inspectRule = item.getInspectRule();
                    if (StringUtils.isNotEmpty(inspectRule)) {
                        varParams.put("inspectrule", inspectRule);
                    }

                    if(inputData != null){
                        String typeOfContract = inputData.getBizType();
                        if (StringUtils.isNotEmpty(typeOfContract)) {
                            varParams.put("typeofcontract", typeOfContract);
                        }
                        String position = inputData.getPosition();
                        if (StringUtils.isNotEmpty(position)) {
                            varParams.put("position", position);
                        }
                    }

                    Boolean isInspectSuccess = true;
                    Map<String, String> privacyInfo = inputData.getPrivacyInfo();
                    // As in search, this is shared across shards and accumulates every
                    // masked-to-original mapping made so far.
                    Map<String, String> reversePrivacyInfo = new HashMap<>();
                    String msg = "";
                    // 合同文本的分片提交审查，任何一个分片出现异常，都会中断审查。
                    for (int j = 0; j < shardings.size(); j++) {
                        List<Map<String, Object>> inputs = shardings.get(j);
                        // A null shard is skipped without a call but still counts in the
                        // shardingQty recorded for the others.
                        if (inputs != null) {
                            // 调用大模型进行审查
                            List<Map<String, Object>> curInputs = new ArrayList<>(inputs.size());
                            for (Map<String, Object> input : inputs) {
                                Map<String, Object> curInputCopy = new HashMap<>(input);
                                curInputs.add(curInputCopy);

                            }
                            if(privacyInfo != null){
                                for (Map<String, Object> curinput : curInputs) {
                                    String text = (String)curinput.get("text");
                                    logger.info("数据脱敏前，文本长度：" + (text != null ? text.length() : 0));
                                    // Text is replaced key by key with the mapped value, and the
                                    // masked string is written back only to the copy.
                                    if (StringUtils.isNotEmpty(text)) {
                                        for (Map.Entry<String, String> entry : privacyInfo.entrySet()) {
                                            String privacyKey = entry.getKey();
                                            String privacyValue = entry.getValue();
                                            if(StringUtils.isNotEmpty(privacyKey.trim())  && text.contains(privacyKey)) {
                                                text = text.replace(privacyKey,  privacyInfo.getOrDefault(privacyKey, " ") );
                                                if(StringUtils.isNotEmpty(privacyValue)){
                                                    reversePrivacyInfo.put(privacyValue, privacyKey);
                                                }
                                            }
                                        }
                                        curinput.put("text", text);
                                    }
                                }

                                // Masks the prompt variables in place, so later shards reuse the
                                // already-masked values.
                                if (varParams != null) {
                                    logger.info("变量脱敏前：" + SerializationUtils.toJsonString(varParams));
                                    for (Map.Entry<String, String> paramEntry : varParams.entrySet()) {
                                        String key = paramEntry.getKey();
                                        String value = paramEntry.getValue();
                                        if(StringUtils.isNotEmpty(value)){
                                            for (Map.Entry<String, String> entry : privacyInfo.entrySet()) {
                                                String privacyKey = entry.getKey();
                                                String privacyValue = entry.getValue();
                                                if(StringUtils.isNotEmpty(privacyKey.trim())  && value.contains(privacyKey)) {
                                                    value = value.replace(privacyKey, privacyInfo.getOrDefault(privacyKey, " ") );
                                                    varParams.put(key, value);
                                                    if(StringUtils.isNotEmpty(privacyValue)){
                                                        reversePrivacyInfo.put(privacyValue, privacyKey);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    logger.info("变量脱敏后：" + SerializationUtils.toJsonString(varParams));
                                }
                            }
                            // The whole masked shard is serialized to JSON and sent as one model
                            // input.
                            Map<String, Object> response = AIServiceHelper.asyncCallGpt(this.inspectPromptNumber, SerializationUtils.toJsonString(curInputs), varParams, callBackInfo, true);
                            String status = (String) response.get("status");
                            // Any rejected shard ends submission; earlier shards remain submitted
                            // while the result becomes ERROR with the response message.
                            if (!"success".equals(status)) {
                                isInspectSuccess = false;
                                msg = (String) response.get("msg");
                                break;
                            }
                            String gptTaskId = (String) response.get("taskId");
                            if (StringUtils.isNotEmpty(gptTaskId)) {
                                // Caches the item, total shard count, this shard's unmasked
                                // paragraphs, all shards and the inspection task id under the
                                // model task id.
                                Map<String, Object> taskInfo = new HashMap<>();
                                taskInfo.put("item", item);
                                taskInfo.put("shardingQty", shardings.size());
                                taskInfo.put("shardingData", inputs);
                                taskInfo.put("allShardingData", shardings);
                                taskInfo.put("taskId", taskId);
                                MsconAppCacheHelper.put(gptTaskId, taskInfo);
                                if(reversePrivacyInfo != null && !reversePrivacyInfo.isEmpty()) {
                                    MsconAppCacheHelper.put("privacy_" +gptTaskId, reversePrivacyInfo);
                                }
                            }
                        }
                    }
                    // RUNNING only if no submission was rejected; the callback is expected to
                    // deliver the outcome.
                    if (isInspectSuccess) {
                        // 成功
                        llmSearchResult.setStatus(InspectStatus.RUNNING.getStatus());
                        logger.info("合同文本长度：" + content.length());
                    }
                    else {
                        llmSearchResult.setStatus(InspectStatus.ERROR.getStatus());
                        llmSearchResult.setMsg(msg);
                    }
                    return llmSearchResult;
                }
                else {
                    llmSearchResult.setStatus(InspectStatus.ERROR.getStatus());
                    llmSearchResult.setMsg(ResManager.loadKDString("内容分片异常。", "LLMSearchInspectItemExecutor_0", "conc-conbs", new Object[0]));
                    return llmSearchResult;
                }
            }
            else{
                llmSearchResult.setStatus(InspectStatus.ERROR.getStatus());
                llmSearchResult.setMsg(ResManager.loadKDString("获取审查提示词异常。", "LLMSearchInspectItemExecutor_4", "conc-conbs", new Object[0]));
                return llmSearchResult;
            }
        }
        else {
            llmSearchResult.setStatus(InspectStatus.ERROR.getStatus());
            llmSearchResult.setMsg(ResManager.loadKDString("文本内容不能为空。", "LLMSearchInspectItemExecutor_5", "conc-conbs", new Object[0]));
            return llmSearchResult;
        }
    }

}
