/*
 * Runs a contract risk inspection task against the examine-record entity mscon_examinerecord.
 * valid checks the licence, rejects a bill whose record is still running, and checks large-model
 * settings when an LLM item is present. init creates or resets the record, marks it running ("2")
 * and writes one entry row per inspect item. inspect then runs each item, writes each outcome to
 * its matching row, counts passed and failed rows, and closes the task ("0") once no row is left
 * without a status. init and inspect find the record by the same source entity and bill id, and
 * entry rows are matched to items through the item JSON that init stores.
 */
package kd.conc.conbs.business.service.inspect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.service.inspect.executor.InspectItemExecutor;
import kd.conc.conbs.business.service.inspect.executor.InspectItemExecutorFactory;
import kd.conc.conbs.business.service.inspect.executor.LLMSearchInspectItemExecutor;
import kd.conc.conbs.common.enums.ErrorCode;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.InspectSchema;
import kd.conc.conbs.common.pojo.inspect.InspectStatus;
import kd.conc.conbs.common.pojo.inspect.InspectTool;
import kd.conc.conbs.common.pojo.inspect.OriginalParagraph;
import kd.conc.conbs.common.pojo.inspect.item.ClauseInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.CustomInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SensitiveInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SubjectInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.ClauseInspectParam;
import kd.conc.conbs.common.pojo.inspect.param.CustomInspectParam;
import kd.conc.conbs.common.pojo.inspect.param.LLMInspectParam;
import kd.conc.conbs.common.pojo.inspect.param.SensitiveInspectParam;
import kd.conc.conbs.common.pojo.inspect.param.SubjectInspectParam;
import kd.conc.conbs.common.pojo.inspect.result.ClauseInspectResult;
import kd.conc.conbs.common.pojo.inspect.result.LLMSearchResult;
import kd.conc.conbs.common.pojo.inspect.result.SensitiveInspectResult;
import kd.conc.conbs.common.pojo.inspect.result.SubjectInspectResult;

/**
 * 先检索后审查服务实现
 *
 */
public class LLMSearchInspectServiceImpl implements InspectService {

    private final static Log logger = LogFactory.getLog(LLMSearchInspectServiceImpl.class);
    /**
     * One executor instance serves every LLM item on this service object, both for the
     * search-then-inspect path and for direct inspection.
     */
    private LLMSearchInspectItemExecutor llmInspectItemExecutor = new LLMSearchInspectItemExecutor();

    /**
     * Checks run in a fixed order: licence, then any running task for the same bill, then LLM
     * parameters and privacy consent. The first failure is returned as is. When nothing fails, a
     * new success result is returned, so the "record" that exist adds is not passed on to the
     * caller.
     */
    @Override
    public Result valid(String content, InspectSchema inspectSchema) {
        Result result = Result.success();
        // 校验license
        Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
        // Only a Boolean.TRUE status passes; a missing key or any other value returns the licence
        // message as an error.
        if (!Boolean.TRUE.equals(checkResult.get("status"))) {
            result.setStatus("error");
            result.setMsg((String) checkResult.get("msg"));
            return result;
        }

        String entity = inspectSchema.getEntity();
        Object billId = inspectSchema.getBillId();
        // exist returns a non-success result only when a record for this bill is still running
        // ("2"). In every other case its status stays success and this check passes.
        Result historyTask = exist(entity, billId);
        if (!InspectStatus.SUCCESS.getStatus().equals(historyTask.getStatus())) {
            return historyTask;
        }
        // The scan stops at the first item whose tool value equals LLM; one such item is enough to
        // need the parameter checks below.
        boolean hasLLMInspectItem = false;
        List<InspectItem> inspectItemList = inspectSchema.getItems();
        if (inspectItemList != null) {
            for (InspectItem inspectItem : inspectItemList) {
                InspectTool inspectTool = inspectItem.getInspectTool();
                if (inspectTool != null && InspectTool.LLM.getValue().equals(inspectTool.getValue())) {
                    hasLLMInspectItem = true;
                    break;
                }
            }
        }
        if (hasLLMInspectItem) {
            Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
            // If no parameter map is returned at all, every LLM setting and consent check is
            // skipped and validation succeeds.
            if (inspectParams != null) {
                String inspectSearchMethod = (String) inspectParams.get("searchmethod");
                if (StringUtils.isEmpty(inspectSearchMethod)) {
                    return Result.error(ResManager.loadKDString("创建审查任务失败，请检查“检索方式”参数。", "LLMSearchInspectServiceImpl_0", "conc-conbs", new Object[0]));
                }
                // A search prompt is required only for search method "B"; any other non-empty
                // method needs just the inspect prompt checked next.
                if ("B".equals(inspectSearchMethod)) {
                    String searchPrompt = (String) inspectParams.get("inspectsearchprompt");
                    if (StringUtils.isEmpty(searchPrompt)) {
                        return Result.error(ResManager.loadKDString("创建审查任务失败，请检查“搜索提示词”参数。", "LLMSearchInspectServiceImpl_1", "conc-conbs", new Object[0]));
                    }
                }
                String inspectPrompt = (String) inspectParams.get("inspectprompt");
                if (StringUtils.isEmpty(inspectPrompt)) {
                    return Result.error(ResManager.loadKDString("创建审查任务失败，请检查“审查提示词”参数。", "LLMSearchInspectServiceImpl_2", "conc-conbs", new Object[0]));
                }

                // 用户是否同意隐私协议
                Boolean isUserAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isUserAgree", new Object[0]);
                if (!isUserAgree) {
                    return Result.error(ResManager.loadKDString("请先签署隐私协议。", "LLMSearchInspectServiceImpl_3", "conc-conbs", new Object[0]));
                }
            }
        }
        // A fresh success result is returned here, not the licence result built at the start.
        return Result.success();
    }

    /**
     * Finds the record by source entity number and bill id, runs every schema item through
     * execute, and writes each item's status and data into its entry row. It then recounts
     * progress and saves once. If no record exists, nothing runs and a success result without a
     * taskId is returned.
     */
    @Override
    public Result inspect(String content, InspectSchema schema) {

        Result result = new Result();
        result.setStatus("success");

        String entity = schema.getEntity();
        Object billId = schema.getBillId();

        QFilter filter = new QFilter("examsrcentity.number", "=", entity).and(new QFilter("examsrcbillid", "=", billId));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("mscon_examinerecord", new QFilter[]{filter});
        if (record != null) {
            String taskId = record.getString("billno");
            // The full text is cached under "content_" plus the task number, so other code can
            // read it by task id while items are still running.
            MsconAppCacheHelper.put("content_" + taskId, content);
            // Rows are matched by the itemId stored in each row's iteminfo_tag. An item whose id
            // finds no row is executed, but its result is neither logged nor stored.
            Map<Object, DynamicObject> itemIdEntryRowMap = getItemEntryRowMapping(record);
            for (InspectItem item : schema.getItems()) {

                Result itemResult = null;
                try {
                    // An exception from one item becomes an error result for that item alone, so
                    // the rest of the loop still runs.
                    itemResult = execute(content, item, taskId);
                } catch (Exception e) {
                    itemResult = Result.error(ResManager.loadKDString("执行审查项异常。", "LLMSearchInspectServiceImpl_4", "conc-conbs", new Object[0]));
                }
                String status = itemResult.getStatus();
                Object itemId = item.getItemId();
                DynamicObject row = itemIdEntryRowMap.get(itemId);
                if (row != null) {
                    logger.info("审查项执行结果：" + SerializationUtils.toJsonString(itemResult));
                    // A "running" result leaves examinestatus empty. updateProgress then treats
                    // the row as unfinished and keeps the task open.
                    if (!"running".equals(status)) {
                        // Status mapping: success gives A, fail gives B, error gives C. Any other
                        // non-running status keeps the default A, for example an empty status from
                        // an unmatched tool type.
                        String statusValue = "A";
                        if ("success".equals(status)) {
                            statusValue = "A";
                        }
                        if ("fail".equals(status)) {
                            statusValue = "B";
                        }
                        if ("error".equals(status)) {
                            statusValue = "C";
                            Map<String, Object> data = (Map<String, Object>) itemResult.get("data");
                            if (data != null) {
                                row.set("inspectdata_tag", SerializationUtils.toJsonString(data));
                            }
                        } else {
                            // For both error and non-error outcomes, the "data" map is stored as
                            // JSON only when present. A row keeps its earlier inspectdata_tag when
                            // execute supplies no data.
                            Map<String, Object> data = (Map<String, Object>) itemResult.get("data");
                            if (data != null) {
                                row.set("inspectdata_tag", SerializationUtils.toJsonString(data));
                            }
                        }
                        row.set("examinestatus", statusValue);
                    }
                }
            }

            // Progress is computed on the in-memory rows just updated, so it must run before the
            // single save below for the counts and end time to persist.
            updateProgress(record);

            SaveServiceHelper.save(new DynamicObject[]{record});

            result.put("taskId", taskId);
        }

        return result;
    }

    /**
     * Counts A rows as passed and B rows as failed; C rows count in neither total. If no row has
     * an empty status, it marks the task finished ("0"), sets the end time and stores the duration
     * in whole seconds. This relies on biztimebegin, which init sets, being present.
     */
    private void updateProgress(DynamicObject record) {

        int passNum = 0;
        int noPassNum = 0;
        boolean hasRunningItem = false;
        DynamicObjectCollection examineentry = record.getDynamicObjectCollection("examineentry");
        for (DynamicObject row : examineentry) {
            String examinestatus = row.getString("examinestatus");
            if ("A".equals(examinestatus)) {
                passNum++;
            }
            if ("B".equals(examinestatus)) {
                noPassNum++;
            }
            // An empty status means the item has not reported a final result yet, because init
            // creates rows without one and running results leave it unset.
            if (StringUtils.isEmpty(examinestatus)) {
                hasRunningItem = true;
            }
        }
        record.set("exampassedtems", passNum);
        record.set("examfailedtems", noPassNum);
        if (!hasRunningItem) {
            record.set("executionstatus", "0");
            Date bizEndDate = new Date();
            record.set("biztimeend", bizEndDate);
            // Duration is truncated to seconds with a floor of 1. For example, 125 300 ms gives
            // 125, and 400 ms gives 0, which is stored as 1.
            Long timeconsum = (bizEndDate.getTime() - record.getDate("biztimebegin").getTime()) / 1000;
            record.set("timeconsum", timeconsum.intValue() >= 1 ? timeconsum.intValue() : 1);
        }
    }

    /**
     * Builds itemId to entry row from the JSON that init serialised from each InspectItem. Rows
     * with an empty tag or no "itemId" key are left out, and a repeated itemId keeps the last row
     * seen. Lookups in inspect use item.getItemId(), so the key parsed from JSON must be equal()
     * to that value.
     */
    private Map<Object, DynamicObject> getItemEntryRowMapping(DynamicObject record) {
        Map<Object, DynamicObject> itemIdEntryRowMap = new HashMap<>();
        DynamicObjectCollection examineEntry = record.getDynamicObjectCollection("examineentry");
        for (DynamicObject row : examineEntry) {
            String iteminfo_tag = row.getString("iteminfo_tag");
            if (StringUtils.isNotEmpty(iteminfo_tag)) {
                Map<String, Object> itemInfoMap = (Map<String, Object>) SerializationUtils.fromJsonString(iteminfo_tag, Map.class);
                Object itemId = itemInfoMap.get("itemId");
                if (itemId != null) {
                    itemIdEntryRowMap.put(itemId, row);
                }
            }
        }
        return itemIdEntryRowMap;
    }

    /**
     * Dispatches one item by its tool type and builds a result whose "data" map holds the status,
     * message and any detail the caller stores on the row. A null tool gives an error. A tool type
     * not handled below keeps the initial success with no data. Any exception inside becomes an
     * error carrying the system-exception code.
     */
    private Result execute(String content, InspectItem item, String taskId) {
        Result result = Result.success();
        try {
            InspectTool itemType = item.getInspectTool();
            if (itemType == null) {
                result.setStatus(InspectStatus.ERROR.getStatus());
                result.setCode(ErrorCode.SYSTEM_EXCEPTION.getCode());
                result.setMsg(ResManager.loadKDString("未知的审查项类型。", "LLMSearchInspectServiceImpl_12", "conc-conbs", new Object[0]));
                return result;
            }
            logger.info("execute itemType : " + itemType.getName());
            if (InspectTool.LLM.getValue().equals(itemType.getValue())) {

                // 文本内容需校验
                if (StringUtils.isNotEmpty(content)) {
                    // LLM items need non-empty text. With empty text, the else branch at the end
                    // returns an error and the model is not called.
                    LLMInspectItem llmInspectItem = (LLMInspectItem) item;
                    String searchRule = llmInspectItem.getSearchRule();
                    LLMInspectParam llmInspectData = new LLMInspectParam(taskId);
                    llmInspectData.setPosition(llmInspectItem.getPosition());
                    llmInspectData.setBizType(llmInspectItem.getBizType());
                    llmInspectData.setContent(content);
                    llmInspectData.setPrivacyInfo(llmInspectItem.getPrivacyInfo());
                    List<String> searchRules = new ArrayList<>();
                    if (StringUtils.isNotEmpty(searchRule)) {
                        try {
                            // searchRule is read as a JSON list. If parsing throws, the raw string
                            // is kept as a single rule, so a non-empty rule always leads to the
                            // search path.
                            searchRules.addAll((Collection<? extends String>) SerializationUtils.fromJsonString(searchRule, List.class));
                        } catch (Exception e) {
                            searchRules.add(searchRule);
                            logger.error("检索规则转换异常：" + e);
                        }
                    }
                    // The parsed list only chooses the path. With at least one rule, search is
                    // called with the item and param; with none, the item goes straight to
                    // inspect.
                    if (!searchRules.isEmpty()) {
                        LLMSearchResult llmSearchResult = llmInspectItemExecutor.search(llmInspectItem, llmInspectData);
                        if (llmSearchResult != null) {
                            Map<String, Object> data = new HashMap<>();
                            String status = llmSearchResult.getStatus();
                            String msg = llmSearchResult.getMsg();

                            // A running status yields no "data" map. The caller then writes
                            // nothing to the row and leaves its status empty, so the task stays
                            // open until the item reports a final result.
                            if (!InspectStatus.RUNNING.getStatus().equals(status)) {
                                data.put("msg", msg);
                                data.put("status", status);
                            }
                            if (!data.isEmpty()) {
                                result.put("data", data);
                            }

                            result.setStatus(status);
                            result.setMsg(msg);
                            return result;
                        } else {
                            // A null search result is reported as an error with a data map, so the
                            // row is marked C and the message is stored.
                            Map<String, Object> data = new HashMap<>();
                            data.put("msg", ResManager.loadKDString("大模型调用异常。", "LLMSearchInspectServiceImpl_5", "conc-conbs", new Object[0]));
                            data.put("status", InspectStatus.ERROR.getStatus());
                            result.put("data", data);
                            result.setStatus("error");
                            result.setMsg(ResManager.loadKDString("执行大模型检索异常。", "LLMSearchInspectServiceImpl_6", "conc-conbs", new Object[0]));
                            return result;
                        }
                    } else {
                        // This is the direct-inspection path for items without search rules. Its
                        // result status is passed through the same way as the search path.
                        Result llmInspectResult = llmInspectItemExecutor.inspect(llmInspectItem, llmInspectData);
                        if (llmInspectResult != null) {
                            Map<String, Object> data = new HashMap<>();
                            String status = llmInspectResult.getStatus();
                            String msg = llmInspectResult.getMsg();

                            if (!InspectStatus.RUNNING.getStatus().equals(status)) {
                                data.put("msg", msg);
                                data.put("status", status);
                            }
                            if (!data.isEmpty()) {
                                result.put("data", data);
                            }

                            result.setStatus(status);
                            result.setMsg(msg);
                            return result;
                        } else {
                            // Unlike the null search case, a null inspect result returns no data
                            // map, so only the row status changes to C.
                            result.setStatus(InspectStatus.ERROR.getStatus());
                            result.setMsg(ResManager.loadKDString("执行大模型检索异常。", "LLMSearchInspectServiceImpl_6", "conc-conbs", new Object[0]));
                            return result;
                        }
                    }
                } else {
                    // The same message goes into both the data map and the result, so it is stored
                    // on the row as well as returned.
                    Map<String, Object> data = new HashMap<>();
                    data.put("msg", ResManager.loadKDString("文本内容为空，审查异常，请联系管理员调整审查方案。", "LLMSearchInspectServiceImpl_7", "conc-conbs", new Object[0]));
                    data.put("status", InspectStatus.ERROR.getStatus());
                    result.put("data", data);
                    result.setStatus("error");
                    result.setMsg(ResManager.loadKDString("文本内容为空，审查异常，请联系管理员调整审查方案。", "LLMSearchInspectServiceImpl_7", "conc-conbs", new Object[0]));
                    return result;
                }
            } else {
                // The executor comes from the factory for this tool type. Each branch below casts
                // the item and the executor's result to the matching item and result classes for
                // that tool.
                InspectItemExecutor inspectItemExecutor = InspectItemExecutorFactory.getGeneralInspectItemExecutor(itemType);
                if (InspectTool.SUBJECT.getValue().equals(itemType.getValue())) {
                    SubjectInspectItem subjectInspectItem = (SubjectInspectItem) item;
                    SubjectInspectParam subjectInspectData = new SubjectInspectParam(taskId);
                    subjectInspectData.setSubjects(subjectInspectItem.getSubjects());
                    subjectInspectData.setEntity(subjectInspectItem.getEntity());
                    subjectInspectData.setBillId(subjectInspectItem.getBillId());
                    SubjectInspectResult operateResult = (SubjectInspectResult) inspectItemExecutor.execute(subjectInspectItem, subjectInspectData);
                    if (operateResult != null) {
                        List<Map<String, Object>> subjectResults = operateResult.getSubjectResults();
                        logger.info("subjectResults : " + subjectResults);
                        String status = operateResult.getStatus();
                        String msg = operateResult.getMsg();
                        Map<String, Object> data = new HashMap<>();
                        data.put("status", status);
                        data.put("msg", msg);
                        // Subject details are added under "data" only when the list is non-empty,
                        // so the row data then holds just status and message.
                        if (subjectResults != null && subjectResults.size() > 0) {
                            data.put("data", subjectResults);
                        }
                        result.put("data", data);
                        result.setStatus(status);
                        result.setMsg(msg);
                    } else {
                        result.setStatus(InspectStatus.ERROR.getStatus());
                        result.setMsg(ResManager.loadKDString("执行相对方审查异常。", "LLMSearchInspectServiceImpl_8", "conc-conbs", new Object[0]));
                    }
                } else if (InspectTool.CLAUSE.getValue().equals(itemType.getValue())) {
                    ClauseInspectItem clauseInspectItem = (ClauseInspectItem) item;
                    ClauseInspectParam clauseInspectData = new ClauseInspectParam(taskId);
                    clauseInspectData.setUrl(clauseInspectItem.getUrl());
                    clauseInspectData.setClauses(clauseInspectItem.getClauses());
                    ClauseInspectResult operateResult = (ClauseInspectResult) inspectItemExecutor.execute(clauseInspectItem, clauseInspectData);
                    if (operateResult != null) {
                        String status = operateResult.getStatus();
                        String msg = operateResult.getMsg();
                        Map<String, Object> data = new HashMap<>();
                        data.put("status", status);
                        data.put("msg", msg);
                        // Clause matches are attached only when present. Status and message are
                        // stored either way.
                        List<Map<String, Object>> resultData = operateResult.getClauses();
                        if (resultData != null && !resultData.isEmpty()) {
                            data.put("data", resultData);
                        }
                        result.put("data", data);
                        result.setStatus(status);
                        result.setMsg(msg);
                    } else {
                        result.setStatus(InspectStatus.ERROR.getStatus());
                        result.setMsg(ResManager.loadKDString("执行红线条款审查异常。", "LLMSearchInspectServiceImpl_9", "conc-conbs", new Object[0]));
                    }
                } else if (InspectTool.SENSITIVE.getValue().equals(itemType.getValue())) {
                    SensitiveInspectItem sensitiveInspectItem = (SensitiveInspectItem) item;
                    SensitiveInspectParam sensitiveInspectData = new SensitiveInspectParam(taskId);
                    sensitiveInspectData.setContent(content);
                    sensitiveInspectData.setSensitiveWords(sensitiveInspectItem.getSensitiveWords());
                    SensitiveInspectResult operateResult = (SensitiveInspectResult) inspectItemExecutor.execute(sensitiveInspectItem, sensitiveInspectData);
                    if (operateResult != null) {
                        String status = operateResult.getStatus();
                        String msg = operateResult.getMsg();
                        Map<String, Object> data = new HashMap<>();
                        data.put("status", status);
                        data.put("msg", msg);
                        // Sensitive-word detail gathers the matched words and their original
                        // paragraphs. It is attached only if at least one of the two is non-empty.
                        Map<String, Object> resultDetail = new HashMap<>();
                        List<String> sensitiveWords = operateResult.getSensitiveWords();
                        if (sensitiveWords != null && sensitiveWords.size() > 0) {
                            resultDetail.put("words", sensitiveWords);
                        }
                        List<OriginalParagraph> paragraphs = operateResult.getParagraphs();
                        if (paragraphs != null && paragraphs.size() > 0) {
                            resultDetail.put("positions", paragraphs);
                        }
                        if (!resultDetail.isEmpty()) {
                            data.put("data", resultDetail);
                        }
                        result.put("data", data);
                        result.setStatus(status);
                        result.setMsg(msg);
                    } else {
                        result.setStatus(InspectStatus.ERROR.getStatus());
                        result.setMsg(ResManager.loadKDString("执行敏感词审查异常。", "LLMSearchInspectServiceImpl_10", "conc-conbs", new Object[0]));
                    }
                } else if (InspectTool.CUSTOM.getValue().equals(itemType.getValue())) {
                    CustomInspectItem customInspectItem = (CustomInspectItem) item;
                    CustomInspectParam customInspectData = new CustomInspectParam(taskId);
                    customInspectData.setContent(content);
                    customInspectData.setEntity(customInspectItem.getEntity());
                    customInspectData.setBillId(customInspectItem.getBillId());
                    customInspectData.setCusParams(customInspectItem.getCusParams());
                    // Custom items use the general executor's Result as returned, and its data map
                    // is nested under "data" when non-empty.
                    Result operateResult = inspectItemExecutor.execute(customInspectItem, customInspectData);
                    if (operateResult != null) {
                        String status = operateResult.getStatus();
                        String msg = operateResult.getMsg();
                        Map<String, Object> data = new HashMap<>();
                        data.put("status", status);
                        data.put("msg", msg);
                        Map<String, Object> resultData = operateResult.getData();
                        if (resultData != null && !resultData.isEmpty()) {
                            data.put("data", resultData);
                        }
                        result.put("data", data);
                        result.setStatus(status);
                        result.setMsg(msg);
                    } else {
                        result.setStatus(InspectStatus.ERROR.getStatus());
                        result.setMsg(ResManager.loadKDString("执行自定义审查异常。", "LLMSearchInspectServiceImpl_11", "conc-conbs", new Object[0]));
                    }
                }
            }
        } catch (Exception e) {
            // A cast to the wrong item or result class lands here as well, and is reported as a
            // system exception.
            logger.error("大模型执行审查项失败：", e);
            result.setStatus(InspectStatus.ERROR.getStatus());
            result.setCode(ErrorCode.SYSTEM_EXCEPTION.getCode());
            result.setMsg(ErrorCode.SYSTEM_EXCEPTION.getMsg());
        }
        return result;
    }

    /**
     * Looks up the record for this bill. A running record ("2") gives an error naming who last
     * touched it and when. Any other record gives success with the record attached. No record
     * gives plain success.
     */
    private Result exist(String entity, Object billId) {
        Result existResult = Result.success();
        QFilter filter = new QFilter("examsrcentity.number", "=", entity).and(new QFilter("examsrcbillid", "=", billId));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("mscon_examinerecord", new QFilter[]{filter});
        if (record != null) {
            String executionstatus = record.getString("executionstatus");
            if ("2".equals(executionstatus)) {
                Date modifytime = record.getDate("modifytime");
                String inspectTime = "";
                if (modifytime != null) {
                    // The time shown is the last modification time, or the creation time when that
                    // is null, formatted in the JVM default locale. If both are null, the message
                    // shows an empty string.
                    inspectTime = modifytime.toLocaleString();
                } else {
                    Date createtime = record.getDate("createtime");
                    if (createtime != null) {
                        inspectTime = createtime.toLocaleString();
                    }
                }
                // The modifier's name is used first, then the creator's name when the modifier is
                // empty.
                String inspector = record.getString("modifier.name");
                if (StringUtils.isEmpty(inspector)) {
                    inspector = record.getString("creator.name");
                }
                return Result.error(ResManager.loadKDString("“%1$s”在“%2$s”开始审查，风险审查正在运行中，请勿重复操作。", "LLMSearchInspectServiceImpl_13", "conc-conbs", new Object[]{inspector, inspectTime}));
            } else {
                existResult.put("record", record);
                return existResult;
            }
        }
        existResult.setStatus(InspectStatus.SUCCESS.getStatus());
        return existResult;
    }

    /**
     * Prepares the task record before inspect runs. It reuses the record for this bill or creates
     * one with a new global id as task number. It resets timing and counters, rebuilds one entry
     * row per schema item, marks the task running ("2"), saves it and returns the task number.
     */
    @Override
    public Result init(String content, InspectSchema schema) {
        String entity = schema.getEntity();
        Object billId = schema.getBillId();

        DynamicObject record = null;
        // The lookup is tried only for a non-empty entity and a non-zero bill id. The cast
        // requires billId to be a Long here.
        if (StringUtils.isNotEmpty(entity) && billId != null && (Long) billId != 0) {
            QFilter entityFilter = new QFilter("examsrcentity", "=", entity);
            QFilter billIdFilter = new QFilter("examsrcbillid", "=", billId);
            record = BusinessDataServiceHelper.loadSingle("mscon_examinerecord", new QFilter[]{entityFilter, billIdFilter});
        }
        if (record != null) {
            String executionstatus = record.getString("executionstatus");
            // A running record blocks a second start for the same bill, just as exist does in
            // valid.
            if ("2".equals(executionstatus)) {
                return Result.error(ErrorCode.HAS_RUNNING_INSPECT_TASK);
            }
        } else {
            // billno doubles as the task id returned to the caller, used by inspect as the cache
            // key and recorded in each item's parameters.
            record = BusinessDataServiceHelper.newDynamicObject("mscon_examinerecord");
            record.set("billno", String.valueOf(DB.genGlobalLongId()));
        }
        Object schemaId = schema.getId();
        record.set("examineplan", schemaId);
        record.set("examsrcbillid", billId);
        // The whole schema is stored as JSON on the record, alongside the schema id.
        record.set("examineplanjson_tag", SerializationUtils.toJsonString(schema));
        // Marking the task running here is what exist and init check to reject a repeated start.
        record.set("executionstatus", "2");
        if (StringUtils.isNotEmpty(entity)) {
            DynamicObject entityObj = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter[]{new QFilter("number", "=", entity)});
            record.set("examsrcentity", entityObj);
        }
        record.set("examsrcbill", schema.getBillNo());
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        record.set("biztimebegin", new Date());
        // A reused record has its earlier end time, duration and counts cleared, so progress
        // reflects only this run.
        record.set("biztimeend", null);
        record.set("timeconsum", null);
        record.set("exampassedtems", null);
        record.set("examfailedtems", null);
        record.set("billstatus", "A");

        DynamicObjectCollection examineentry = record.getDynamicObjectCollection("examineentry");
        // Old rows are dropped so each run has exactly one empty-status row per current item.
        examineentry.clear();
        List<InspectItem> inspectItemList = schema.getItems();
        if (inspectItemList != null) {
            for (int i = 0; i < inspectItemList.size(); i++) {
                InspectItem inspectItem = inspectItemList.get(i);
                DynamicObject row = examineentry.addNew();
                row.set("examineitems", inspectItem.getId());
                // The item JSON written here is what getItemEntryRowMapping reads back to pair
                // items with rows.
                row.set("iteminfo_tag", SerializationUtils.toJsonString(inspectItem));
                row.set("seq", i);
            }
        }

        // The organisation is copied from the source bill's main organisation field, but only when
        // the bill exists and its type defines one.
        if (QueryServiceHelper.exists(entity, billId)) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
            if (bill != null) {
                BillEntityType mainEntityType = (BillEntityType)bill.getDynamicObjectType();
                MainOrgProp mainOrgProperty = mainEntityType.getMainOrgProperty();
                if (mainOrgProperty != null) {
                    record.set("org", bill.get(mainOrgProperty.getName()));
                }
            }
        }

        // An empty array from save means the record was not stored. No task number is returned in
        // that case.
        Object[] successObjs = SaveServiceHelper.save(new DynamicObject[]{record});
        if (successObjs.length == 0) {
            return Result.error(ResManager.loadKDString("初始化失败。", "LLMSearchInspectServiceImpl_14", "conc-conbs", new Object[0]));
        }

        Result result = Result.success();
        result.put("taskId", record.getString("billno"));

        return result;
    }

}
