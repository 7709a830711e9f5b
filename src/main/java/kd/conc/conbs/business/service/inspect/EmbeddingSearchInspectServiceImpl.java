/*
 * Runs contract risk inspections for one source bill. Progress and per-item results live in an
 * "mscon_examinerecord" record, and LLM items also use a vector repository tracked in an
 * "mscon_embedding" row. The expected call order is valid, then init, then inspect: valid checks
 * the license, that no task is running and the LLM parameters; init creates or resets the record,
 * rebuilds one entry row per item and marks the task running ("2"); inspect runs every item
 * through execute and writes each row's status and result JSON. Before running items, inspect
 * calls embedding, which creates, reuses or refreshes the repository by comparing SHA-256 content
 * hashes. updateProgress then recounts the rows and closes the task once no row is pending.
 */
package kd.conc.conbs.business.service.inspect;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.EmbeddingHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.service.inspect.executor.EmbeddingSearchInspectItemExecutor;
import kd.conc.conbs.business.service.inspect.executor.InspectItemExecutor;
import kd.conc.conbs.business.service.inspect.executor.InspectItemExecutorFactory;
import kd.conc.conbs.common.enums.ErrorCode;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.EmbeddingRepository;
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
import kd.conc.conbs.common.pojo.inspect.param.EmbeddingInspectParam;
import kd.conc.conbs.common.pojo.inspect.param.SensitiveInspectParam;
import kd.conc.conbs.common.pojo.inspect.param.SubjectInspectParam;
import kd.conc.conbs.common.pojo.inspect.result.ClauseInspectResult;
import kd.conc.conbs.common.pojo.inspect.result.LLMSearchResult;
import kd.conc.conbs.common.pojo.inspect.result.SensitiveInspectResult;
import kd.conc.conbs.common.pojo.inspect.result.SubjectInspectResult;

/**
 *@Description 风险审查-基于向量化服务实现
 */
public class EmbeddingSearchInspectServiceImpl implements InspectService {

    private static final Log logger = LogFactory.getLog(EmbeddingSearchInspectServiceImpl.class);

    /**
     * One executor per service instance; execute uses it for both steps of an LLM item: the vector
     * search and the model review.
     */
    private EmbeddingSearchInspectItemExecutor embeddingSearchInspectItemExecutor = new EmbeddingSearchInspectItemExecutor();

    public EmbeddingSearchInspectServiceImpl() {
    }

    /**
     * Hashes content with SHA-256 and renders the 32 digest bytes as 64 uppercase hex characters.
     * embedding and createRepository store and compare this value to decide whether a bill's text
     * has changed. The bytes come from getBytes() without a charset argument, so the platform
     * default encoding feeds the digest.
     */
    public static String generateHash(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // "%02X" writes each byte as two uppercase digits: byte 0x0A becomes "0A" and byte
                // -1 becomes "FF".
                String hex = String.format("%02X", b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            String code = hexString.toString();
            // The 64-character hash is logged on every call, so each create or compare leaves a
            // log line.
            logger.info("content-hashCode：" + code);
            return code;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this checked exception is only rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Pre-flight check meant to run before init. It returns the first failing Result, or a fresh
     * success. The checks run in a fixed order: license, then running task, then LLM-only
     * parameters. A missing license therefore hides every other error, and the parameter checks
     * are skipped when no LLM item is present.
     */
    @Override
    public Result valid(String content, InspectSchema inspectSchema) {

        Result result = Result.success();

        // The license helper returns a map. Its "status" must be exactly Boolean.TRUE; a missing
        // or non-Boolean value counts as a failure, and the map's "msg" becomes the error text.
        Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
        if (!Boolean.TRUE.equals(checkResult.get("status"))) {
            result.setStatus("error");
            result.setMsg((String) checkResult.get("msg"));
            return result;
        }

        String entity = inspectSchema.getEntity();
        Object billId = inspectSchema.getBillId();

        // 判断是否存在执行中的审查任务
        Result historyTask = this.exist(entity, billId);
        // exist returns success both when no record exists and when a record is not running. Only
        // a running record ("2") reaches the else branch below, and its error is returned
        // unchanged.
        String historyTaskStatus = historyTask.getStatus();
        if (InspectStatus.SUCCESS.getStatus().equals(historyTaskStatus)) {
            // 不存在执行中的审查任务才可以执行，否则就是验证失败

            // 判断审查项列表是否有大模型检索审查项
            boolean hasLLMInspectItem = false;
            // A null item list skips the LLM checks entirely. The loop stops at the first item
            // whose tool value equals LLM; items with no tool are ignored.
            List<InspectItem> inspectItemList = inspectSchema.getItems();
            if (inspectItemList != null) {
                for (InspectItem inspectItem : inspectItemList) {
                    InspectTool inspectTool = inspectItem.getInspectTool();
                    if (inspectTool != null && InspectTool.LLM.getValue().equals(inspectTool.getValue())) {
                        // 大模型自定义审查项
                        hasLLMInspectItem = true;
                        break;
                    }
                }
            }

            if (hasLLMInspectItem) {
                // 这里校验参数的合法性
                Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
                // The system parameters are read only when an LLM item exists. A null map means
                // the parameter query itself failed.
                if (inspectParams == null) {
                    return Result.error(ResManager.loadKDString("系统参数查询异常。", "EmbeddingSearchInspectServiceImpl_4", "conc-conbs", new Object[0]));
                }

                // 检索方式是否为空或者不为A
                String inspectSearchMethod = (String) inspectParams.get("searchmethod");
                if (StringUtils.isEmpty(inspectSearchMethod)) {
                    return Result.error(ResManager.loadKDString("创建审查任务失败，请检查“检索方式”参数。", "EmbeddingSearchInspectServiceImpl_0", "conc-conbs", new Object[0]));
                } else {
                    // Only search method "A" is accepted. Any other non-empty value fails
                    // validation with the message shown.
                    if (!"A".equals(inspectSearchMethod)) {
                        return Result.error(ResManager.loadKDString("创建审查任务失败，请检查“搜索提示词”参数。", "EmbeddingSearchInspectServiceImpl_1", "conc-conbs", new Object[0]));
                    }
                }

                // 审查提示词是否为空
                String inspectPrompt = (String) inspectParams.get("inspectprompt");
                // An empty review prompt blocks the task, because LLM items cannot be reviewed
                // without it.
                if (StringUtils.isEmpty(inspectPrompt)) {
                    return Result.error(ResManager.loadKDString("创建审查任务失败，请检查“审查提示词”参数。", "EmbeddingSearchInspectServiceImpl_2", "conc-conbs", new Object[0]));
                }

                // 是否签署隐私协议，才可以执行大模型审查
                Boolean isUserAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isUserAgree", new Object[0]);
                // The privacy agreement is checked by a remote call to GaiPrivacyService in the
                // "ai/gai" service. It happens only after every parameter check has passed.
                if (!isUserAgree) {
                    return Result.error(ResManager.loadKDString("请先签署隐私协议。", "EmbeddingSearchInspectServiceImpl_3", "conc-conbs", new Object[0]));
                }
            }

        } else {
            // 存在执行中的审查任务
            return historyTask;
        }

        // A new success is returned, not historyTask, so the "record" that exist may attach is not
        // passed back to the caller.
        return Result.success();
    }

    /**
     * Executes every item of the schema against the record created by init. If no record matches
     * the entity number and bill id, nothing runs and a success without "taskId" is returned. Each
     * item's exception becomes an error result, so one failing item does not stop the rest. After
     * the loop, all rows, counts and the completion state are saved in one call.
     */
    @Override
    public Result inspect(String content, InspectSchema schema) {

        Result result = Result.success();

        // 查询该单据的审查记录，条件: 审查实体+审查单据id
        String entity = schema.getEntity();
        Object billId = schema.getBillId();
        // The entity is matched through the referenced entity's "number" field, the same filter
        // exist uses.
        QFilter filterEntity = new QFilter("examsrcentity.number", "=", entity);
        QFilter filterBillId = new QFilter("examsrcbillid", "=", billId);
        DynamicObject record = BusinessDataServiceHelper.loadSingle("mscon_examinerecord", new QFilter[]{filterEntity, filterBillId});
        if (record != null) {
            // 存在审查记录，继续执行
            logger.info("审查结果在数据库中存在");

            // 文本内容进行向量化
            Object repoId = null;
            Object knowledgeId = null;
            // Vectorization is tried only for non-empty content. On any non-success status, repoId
            // and knowledgeId stay null, and execute then reports every LLM item as a
            // vectorization or empty-content error.
            if (StringUtils.isNotEmpty(content)) {
                Result embeddingResult = embedding(content, entity, billId);
                String embeddingStatus = embeddingResult.getStatus();
                if ("success".equals(embeddingStatus)) {
                    Map<String, Object> data = embeddingResult.getData();
                    repoId = data.get("repoId");
                    knowledgeId = data.get("knowledgeId");
                }
            }

            // The record's bill number serves as the task id, the same value init returned to the
            // caller.
            String taskId = record.getString("billno");

            // 将文本内容存入缓存，key为content前缀加taskId
            if (StringUtils.isNotEmpty(content)) {
                // The cache key is "content_" plus the task id, so task 123 gives "content_123".
                // Empty content is not cached.
                MsconAppCacheHelper.put("content_" + taskId, content);
            } else {
                logger.info("文本为空，缓存失败");
            }

            // 审查项id和entry行的映射关系
            Map<Object, DynamicObject> itemIdEntryRowMap = getItemEntryRowMapping(record);
            // Items are executed in schema order. An item whose itemId has no matching entry row
            // is still executed, but its result is not recorded.
            for (InspectItem item : schema.getItems()) {
                Result itemResult = null;
                try {
                    // execute catches its own exceptions, so this outer catch handles anything
                    // raised outside its try block.
                    itemResult = this.execute(content, repoId, knowledgeId, item, taskId);
                } catch (Exception e) {
                    logger.error("审查项执行异常", e);
                    itemResult = Result.error(ResManager.loadKDString("执行审查项异常。", "EmbeddingSearchInspectServiceImpl_5", "conc-conbs", new Object[0]));
                }

                String status = itemResult.getStatus();
                Object itemId = item.getItemId();
                DynamicObject row = itemIdEntryRowMap.get(itemId);
                if (row != null) {
                    logger.info("审查项执行结果：" + SerializationUtils.toJsonString(itemResult));
                    // 判断该审查项是否为异步审查
                    if (!"running".equals(status)) {
                        // A "running" result leaves the row's examinestatus empty, as init left
                        // it. updateProgress treats an empty status as pending and keeps the task
                        // in state "2". Other statuses map as follows: "fail" becomes "B", "error"
                        // becomes "C", and "success" or any other value becomes "A".
                        String statusValue = "A";
                        if ("success".equals(status)) {
                            statusValue = "A";
                        }
                        if ("fail".equals(status)) {
                            statusValue = "B";
                        }
                        // For errors, only the status and message are stored as the row's JSON.
                        // For other outcomes the item's "data" map is stored as is, and a null map
                        // leaves inspectdata_tag unchanged.
                        if ("error".equals(status)) {
                            statusValue = "C";

                            Map<String, Object> data = new HashMap<>();
                            data.put("status", "error");
                            data.put("msg", itemResult.getMsg());
                            row.set("inspectdata_tag", SerializationUtils.toJsonString(data));
                        } else {
                            Map<String, Object> data = (Map<String, Object>) itemResult.get("data");
                            if (data != null) {
                                row.set("inspectdata_tag", SerializationUtils.toJsonString(data));
                            }
                        }
                        // Only A, B or C is ever written here. These are the three codes
                        // updateProgress counts.
                        row.set("examinestatus", statusValue);
                    }
                }
            }

            // updateProgress must run after every row of this pass is written, so that its counts
            // and completion check see the new statuses. The save below then persists rows, counts
            // and completion together.
            this.updateProgress(record);

            SaveServiceHelper.save(new DynamicObject[]{record});

            // The taskId is added only on this path, so callers can tell from its absence that no
            // record existed.
            result.put("taskId", taskId);
        }
        return result;
    }

    /**
     * Dispatches one item by its InspectTool value. LLM items use the vector repository and the
     * embedding executor. Subject, clause, sensitive and custom items use an executor from
     * InspectItemExecutorFactory. Each branch wraps its outcome in a map with "status", "msg" and
     * an optional "data", which inspect serializes into the entry row. Any exception becomes a
     * system error result, including a failed cast of the item to the subclass its tool expects.
     */
    private Result execute(String content, Object repoId, Object knowledgeId, InspectItem item, String taskId) {

        Result result = Result.success();

        try {
            // 获取审查项类型
            InspectTool itemType = item.getInspectTool();
            // An item without a tool cannot be dispatched. It is reported as an error with the
            // system exception code.
            if (itemType == null) {
                // 执行结果为错误的结果
                result.setStatus(InspectStatus.ERROR.getStatus());
                result.setCode(ErrorCode.SYSTEM_EXCEPTION.getCode());
                result.setMsg(ResManager.loadKDString("未知的审查项类型。", "EmbeddingSearchInspectServiceImpl_15", "conc-conbs", new Object[0]));
                return result;
            }

            // 大模型审查
            if (InspectTool.LLM.getValue().equals(itemType.getValue())) {
                // A null repoId means embedding produced no usable repository, whatever the
                // reason. The else branch then tells non-empty content (a vectorization failure)
                // apart from empty content (a schema problem).
                if (repoId != null) {
                    // 将本次审查记录内容进行向量化
                    LLMInspectItem llmInspectItem = (LLMInspectItem) item;

                    // 获取某个审查项的检索规则
                    String searchRule = llmInspectItem.getSearchRule();
                    // The task id in the parameter object ties later review results to the record
                    // that inspect updates.
                    EmbeddingInspectParam llmInspectData = new EmbeddingInspectParam(taskId);
                    llmInspectData.setPosition(llmInspectItem.getPosition());// 设置原文位置

                    // 设置知识库参数
                    llmInspectData.setBizType(llmInspectItem.getBizType());
                    // These casts expect the Long ids that embedding returns. Any other type
                    // throws ClassCastException and ends in the outer catch as a system error.
                    llmInspectData.setRepoId((Long) repoId);
                    llmInspectData.setKnowledgeId((Long) knowledgeId);

                    // LLMInspectItem原有的属性
                    llmInspectData.setPrivacyInfo(llmInspectItem.getPrivacyInfo());

                    List<String> searchRules = new ArrayList<>();
                    if (StringUtils.isNotEmpty(searchRule)) {
                        try {
                            // The search rule may be a JSON array or plain text. The array
                            // ["payment","penalty"] yields two rules, while text that fails to
                            // parse as JSON becomes a single rule. An empty rule yields no rules.
                            searchRules.addAll(SerializationUtils.fromJsonString(searchRule, List.class));
                        } catch (Exception e) {
                            searchRules.add(searchRule);
                        }
                    }

                    // With rules, a search runs first and only its returned "content" and
                    // "chunkList" go to the review. Without rules, the whole content is reviewed
                    // directly.
                    if (!searchRules.isEmpty()) {
                        // 调用向量化检索
                        LLMSearchResult llmSearchResult = embeddingSearchInspectItemExecutor.search(llmInspectItem, llmInspectData);
                        if (llmSearchResult != null) {
                            logger.info("llmsearch:" + SerializationUtils.toJsonString(llmSearchResult));

                            Map<String, Object> data = new HashMap<>();

                            String status = llmSearchResult.getStatus();
                            String msg = llmSearchResult.getMsg();
                            // The chunk list is read before the status check, but it is used only
                            // when the search succeeds.
                            List<List<Map<String, Object>>> chunkList = (List<List<Map<String, Object>>>) llmSearchResult.get("chunkList");

                            // Only a successful search reaches the LLM review. Any other search
                            // status is copied to the item result unchanged; "fail", for example,
                            // is then recorded by inspect as "B".
                            if (InspectStatus.SUCCESS.getStatus().equals(status)) {
                                logger.info("检索成功");
                                // 检索成功 组装审查内容
                                String embeddingSearchContent = (String) llmSearchResult.get("content");
                                logger.info("【向量化检索审查】：审查项“" + llmInspectItem.getName() + "”的检索结果是“" + embeddingSearchContent + "”。");

                                llmInspectData.setContent(embeddingSearchContent);
                                llmInspectData.setChunkList(chunkList);

                                // 执行大模型审查
                                Result llmInspectResult = embeddingSearchInspectItemExecutor.inspect(llmInspectItem, llmInspectData);
                                if (llmInspectResult != null) {
                                    String inspectStatus = llmInspectResult.getStatus();
                                    String inspectMsg = llmInspectResult.getMsg();
                                    // A "running" review returns only status "running", so inspect
                                    // leaves the row pending. Any other review outcome is recorded
                                    // as an error: the search's status and message go in data, and
                                    // the review's message goes at the top level.
                                    if (InspectStatus.RUNNING.getStatus().equals(inspectStatus)) {
                                        // 审查中状态不需要给多余的信息
                                        result.setStatus("running");
                                    } else {
                                        data.put("msg", msg);
                                        data.put("status", status);
                                        result.setData(data);
                                        result.setMsg(inspectMsg);
                                        result.setStatus(InspectStatus.ERROR.getStatus());
                                    }
                                } else {
                                    // 出现异常情况
                                    data.put("msg", ResManager.loadKDString("执行审查项异常。", "EmbeddingSearchInspectServiceImpl_5", "conc-conbs", new Object[0]));
                                    data.put("status", "error");
                                    result.setData(data);
                                    // 当前审查项执行异常
                                    result.setStatus(InspectStatus.ERROR.getStatus());
                                    result.setMsg(ResManager.loadKDString("执行审查项异常。", "EmbeddingSearchInspectServiceImpl_5", "conc-conbs", new Object[0]));
                                }
                            } else {
                                // 检索失败
                                logger.info("检索失败");
                                // The search's own status and message are copied both into data
                                // and onto the result itself.
                                data.put("msg", msg);
                                data.put("status", status);
                                result.put("data", data);
                                result.setStatus(status);
                                result.setMsg(msg);
                            }
                        } else {
                            // A null search result counts as an error. The data message and the
                            // top-level message are different texts.
                            Map<String, Object> data = new HashMap<>();
                            data.put("msg", ResManager.loadKDString("向量化检索调用异常。", "EmbeddingSearchInspectServiceImpl_6", "conc-conbs", new Object[0]));
                            data.put("status", InspectStatus.ERROR.getStatus());
                            result.put("data", data);
                            // 检索出现异常的情况
                            result.setStatus("error");
                            result.setMsg(ResManager.loadKDString("执行向量化检索异常。", "EmbeddingSearchInspectServiceImpl_7", "conc-conbs", new Object[0]));
                        }
                    } else {
                        // 没有检索规则，直接将原文进行审查
                        llmInspectData.setContent(content);
                        Map<String, Object> data = new HashMap<>();
                        // The same running-or-error handling as the search path, except that data
                        // carries the review's own status and message.
                        Result llmInspectResult = embeddingSearchInspectItemExecutor.inspect(llmInspectItem, llmInspectData);
                        if (llmInspectResult != null) {
                            String inspectStatus = llmInspectResult.getStatus();
                            String inspectMsg = llmInspectResult.getMsg();
                            if (InspectStatus.RUNNING.getStatus().equals(inspectStatus)) {
                                // 审查中状态不需要给多余的信息
                                result.setStatus("running");
                            } else {
                                data.put("msg", inspectMsg);
                                data.put("status", inspectStatus);
                                result.setData(data);
                                result.setMsg(inspectMsg);
                                result.setStatus(InspectStatus.ERROR.getStatus());
                            }
                        } else {
                            data.put("msg", ResManager.loadKDString("执行大模型审查异常。", "EmbeddingSearchInspectServiceImpl_8", "conc-conbs", new Object[0]));
                            data.put("status", "error");
                            result.setData(data);
                            // 当前审查项执行异常
                            result.setStatus(InspectStatus.ERROR.getStatus());
                            result.setMsg(ResManager.loadKDString("执行大模型审查异常。", "EmbeddingSearchInspectServiceImpl_8", "conc-conbs", new Object[0]));
                        }
                    }
                } else {
                    // 文本内容向量化出现异常
                    if (StringUtils.isNotEmpty(content)) {
                        // Content existed but vectorization failed to give a repository id, so the
                        // message points at the vectorization component.
                        Map<String, Object> data = new HashMap<>();
                        data.put("status", "error");
                        data.put("msg", ResManager.loadKDString("文本内容向量化异常，请联系管理员检查向量化组件。", "EmbeddingSearchInspectServiceImpl_9", "conc-conbs", new Object[0]));
                        result.put("data", data);
                        result.setStatus("error");
                        result.setMsg(ResManager.loadKDString("文本内容向量化异常，请联系管理员检查向量化组件。", "EmbeddingSearchInspectServiceImpl_9", "conc-conbs", new Object[0]));
                    } else {
                        // Empty content reaches here only when an LLM item runs with no text, so
                        // the message points at the inspection schema.
                        Map<String, Object> data = new HashMap<>();
                        data.put("status", "error");
                        data.put("msg", ResManager.loadKDString("文本内容为空，审查异常，请联系管理员调整审查方案。", "EmbeddingSearchInspectServiceImpl_10", "conc-conbs", new Object[0]));
                        result.put("data", data);
                        result.setStatus("error");
                        result.setMsg(ResManager.loadKDString("文本内容为空，审查异常，请联系管理员调整审查方案。", "EmbeddingSearchInspectServiceImpl_10", "conc-conbs", new Object[0]));
                    }
                }

                logger.info("大模型result:" + SerializationUtils.toJsonString(result));
                // The LLM branch always returns at this point, so the factory below is never
                // consulted for LLM items.
                return result;

            }

            // The executor comes from the factory, keyed by the tool. Each branch below casts both
            // the item and the executor's result to the matching subclass.
            InspectItemExecutor inspectItemExecutor = InspectItemExecutorFactory.getGeneralInspectItemExecutor(itemType);

            if (InspectTool.SUBJECT.getValue().equals(itemType.getValue())) {

                // 相对方审查
                SubjectInspectItem subjectInspectItem = (SubjectInspectItem) item;

                // Subject review takes the subject range plus the item's own entity and bill id,
                // not the schema's. It is given no content.
                SubjectInspectParam subjectInspectData = new SubjectInspectParam(taskId);
                subjectInspectData.setSubjects(subjectInspectItem.getSubjects());// 设置相对方范围
                subjectInspectData.setEntity(subjectInspectItem.getEntity());
                subjectInspectData.setBillId(subjectInspectItem.getBillId());

                // A null result is turned into an error with a subject-specific message, in the
                // else branch.
                SubjectInspectResult operateResult = (SubjectInspectResult) inspectItemExecutor.execute(subjectInspectItem, subjectInspectData);
                if (operateResult != null) {
                    List<Map<String, Object>> subjectResults = operateResult.getSubjectResults();
                    String status = operateResult.getStatus();
                    String msg = operateResult.getMsg();

                    Map<String, Object> data = new HashMap<>();
                    data.put("status", status);
                    data.put("msg", msg);
                    // The "data" key is added only for a non-empty result list. An empty or null
                    // list leaves data with just status and msg.
                    if (subjectResults != null && subjectResults.size() > 0) {
                        data.put("data", subjectResults);
                    }

                    result.put("data", data);
                    result.setStatus(status);
                    result.setMsg(msg);

                    return result;
                } else {
                    result.setStatus(InspectStatus.ERROR.getStatus());
                    result.setMsg(ResManager.loadKDString("执行相对方审查异常。", "EmbeddingSearchInspectServiceImpl_11", "conc-conbs", new Object[0]));
                    return result;
                }

            } else if (InspectTool.CLAUSE.getValue().equals(itemType.getValue())) {

                // 红线条款审查

                ClauseInspectItem clauseInspectItem = (ClauseInspectItem) item;

                // Clause review takes the item's url and clause range; the inspected content is
                // not passed.
                ClauseInspectParam clauseInspectData = new ClauseInspectParam(taskId);
                clauseInspectData.setUrl(clauseInspectItem.getUrl());
                clauseInspectData.setClauses(clauseInspectItem.getClauses());// 设置红线条款范围

                ClauseInspectResult operateResult = (ClauseInspectResult) inspectItemExecutor.execute(clauseInspectItem, clauseInspectData);
                if (operateResult != null) {
                    String status = operateResult.getStatus();
                    String msg = operateResult.getMsg();

                    Map<String, Object> data = new HashMap<>();
                    data.put("status", status);
                    data.put("msg", msg);

                    // Matched clauses go under "data" only when the list is non-empty.
                    List<Map<String, Object>> resultData = operateResult.getClauses();
                    if (resultData != null && !resultData.isEmpty()) {
                        data.put("data", resultData);
                    }

                    result.put("data", data);
                    result.setStatus(status);
                    result.setMsg(msg);
                    return result;
                } else {
                    result.setStatus(InspectStatus.ERROR.getStatus());
                    result.setMsg(ResManager.loadKDString("执行红线条款审查异常。", "EmbeddingSearchInspectServiceImpl_12", "conc-conbs", new Object[0]));
                    return result;
                }

            } else if (InspectTool.SENSITIVE.getValue().equals(itemType.getValue())) {

                // 敏感词审查
                SensitiveInspectItem sensitiveInspectItem = (SensitiveInspectItem) item;

                // Sensitive-word review scans the raw content against the item's word range.
                SensitiveInspectParam sensitiveInspectData = new SensitiveInspectParam(taskId);
                sensitiveInspectData.setContent(content);
                sensitiveInspectData.setSensitiveWords(sensitiveInspectItem.getSensitiveWords());// 设置敏感词范围

                SensitiveInspectResult operateResult = (SensitiveInspectResult) inspectItemExecutor.execute(sensitiveInspectItem, sensitiveInspectData);
                if (operateResult != null) {
                    String status = operateResult.getStatus();
                    String msg = operateResult.getMsg();


                    Map<String, Object> data = new HashMap<>();
                    data.put("status", status);
                    data.put("msg", msg);

                    // Found words go under "words" and their paragraph positions under
                    // "positions". When neither has entries, the "data" key is left out entirely.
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
                    return result;
                } else {
                    result.setStatus(InspectStatus.ERROR.getStatus());
                    result.setMsg(ResManager.loadKDString("执行敏感词审查异常。", "EmbeddingSearchInspectServiceImpl_13", "conc-conbs", new Object[0]));
                    return result;
                }

            } else if (InspectTool.CUSTOM.getValue().equals(itemType.getValue())) {

                // 自定义审查
                CustomInspectItem customInspectItem = (CustomInspectItem) item;

                // Custom review takes the content, entity, bill id and custom parameters. Its
                // result's data map is nested under "data" only when it is non-empty.
                CustomInspectParam customInspectData = new CustomInspectParam(taskId);
                customInspectData.setContent(content);
                customInspectData.setEntity(customInspectItem.getEntity());
                customInspectData.setBillId(customInspectItem.getBillId());
                customInspectData.setCusParams(customInspectItem.getCusParams());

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
                    result.setMsg(ResManager.loadKDString("执行自定义审查异常。", "EmbeddingSearchInspectServiceImpl_14", "conc-conbs", new Object[0]));
                }
                return result;
            }

        } catch (Exception e) {
            // The catch covers the whole dispatch, so a cast failure or executor exception in any
            // branch becomes a system error rather than reaching inspect.
            logger.error("审查项运行异常", e);
            result.setStatus(InspectStatus.ERROR.getStatus());
            result.setCode(ErrorCode.SYSTEM_EXCEPTION.getCode());
            result.setMsg(ErrorCode.SYSTEM_EXCEPTION.getMsg());
            return result;
        }

        return result;
    }

    /**
     * Creates or resets the inspection record for the schema's bill and marks it running. A record
     * already in state "2" blocks a new run. Otherwise the existing record is reused, so each bill
     * keeps only its latest run. The record's billno is returned as taskId, which inspect later
     * uses to find the same record.
     */
    @Override
    public Result init(String content, InspectSchema schema) {

        String entity = schema.getEntity();
        Object billId = schema.getBillId();

        // The lookup happens only when entity is non-empty and billId is a non-zero Long; billId
        // must be a Long there, or the cast throws. A null or zero id always leads to a new
        // record.
        DynamicObject record = null;

        // 当传入的实体和单据id存在的情况，才去查询审查记录
        if (StringUtils.isNotEmpty(entity) && billId != null && ((Long) billId).longValue() != 0L) {
            // 判断是否存在审查记录
            // 判断的条件: 审查实体+审查单据id
            QFilter filterEntity = new QFilter("examsrcentity", "=", entity);
            QFilter filterBillId = new QFilter("examsrcbillid", "=", billId);
            record = BusinessDataServiceHelper.loadSingle("mscon_examinerecord", new QFilter[]{filterEntity, filterBillId});
        }

        // 判断这张单里面是否存在审查记录
        if (record != null) {
            // 存在审查结果，判断是否是审查中(只要执行状态为审查中就不能再执行了)
            String executionstatus = record.getString("executionstatus");
            // This repeats the running check that valid performs through exist, so init also
            // refuses to start when it is called without valid.
            if ("2".equals(executionstatus)) {
                // 执行状态：0-已完成；2-审查中
                return Result.error(ErrorCode.HAS_RUNNING_INSPECT_TASK);
            }
        } else {
            // 不存在审查记录，新增一条审查记录
            record = BusinessDataServiceHelper.newDynamicObject("mscon_examinerecord");

            // 新增的时候生成单据编号
            record.set("billno", String.valueOf(DB.genGlobalLongId()));
        }

        // 设置审查方案
        Object schemaId = schema.getId();
        // These fields are overwritten on every run, whether the record is new or reused.
        record.set("examineplan", schemaId);

        // 设置审查源单
        record.set("examsrcbillid", billId);
        // The whole schema is stored as JSON alongside the plan id, so the record keeps the exact
        // configuration used for this run.
        record.set("examineplanjson_tag", SerializationUtils.toJsonString(schema));// 存储用户的定制化内容
        // 开始进入审查中的状态
        record.set("executionstatus", "2");
        // An empty entity leaves the source entity reference untouched, which keeps any value a
        // reused record already holds.
        if (StringUtils.isNotEmpty(entity)) {
            DynamicObject entityObj = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter[]{new QFilter("number", "=", entity)});
            record.set("examsrcentity", entityObj);// 审查源单实体
        }
        record.set("examsrcbill", schema.getBillNo());// 审查源单单据编号
        // Creator and create time are reset on each run, even for a reused record. exist reports
        // these values when no modifier or modify time is set.
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        // biztimebegin is the start time that updateProgress subtracts from the end time to
        // compute timeconsum.
        record.set("biztimebegin", new Date());
        record.set("biztimeend", null); // 开始执行的时候，结束时间为空
        record.set("timeconsum", null); // 开始执行的时候，耗时为空
        record.set("exampassedtems", null); // 开始执行的时候，通过项为空
        record.set("examfailedtems", null); // 开始执行的时候，不通过项为空
        // 只要重新生成审查结果，只记录最后一次审查结果
        record.set("billstatus", "A");

        // 更新审查项
        DynamicObjectCollection examineentry = record.getDynamicObjectCollection("examineentry");
        // Clearing drops the rows and results of the previous run. Each item then gets a fresh row
        // with an empty examinestatus, which updateProgress counts as pending until inspect fills
        // it.
        examineentry.clear();

        List<InspectItem> inspectItemList = schema.getItems();
        if (inspectItemList != null) {
            for (int i = 0; i < inspectItemList.size(); i++) {
                InspectItem inspectItem = inspectItemList.get(i);
                DynamicObject row = examineentry.addNew();
                row.set("examineitems", inspectItem.getId());
                // iteminfo_tag holds the serialized item. getItemEntryRowMapping later reads its
                // "itemId" key to find the row for each item in inspect, so the JSON must include
                // itemId.
                row.set("iteminfo_tag", SerializationUtils.toJsonString(inspectItem));// 存储用户定制化的审查项的内容
                // seq follows schema order and starts at 0.
                row.set("seq", i);
            }
        }

        // 设置组织
        if (QueryServiceHelper.exists(entity, billId)) {
            // The org is copied from the bill's main organization property when its entity type
            // defines one. Bills whose type has no such property leave org unset.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
            if (bill != null) {
                BillEntityType mainEntityType = (BillEntityType) bill.getDynamicObjectType();
                MainOrgProp mainOrgProperty = mainEntityType.getMainOrgProperty();
                if (mainOrgProperty != null) {
                    record.set("org", bill.get(mainOrgProperty.getName()));
                }
            }
        }


        // 现在是先新增一条执行中的审查任务
        Object[] successObjs = SaveServiceHelper.save(new DynamicObject[]{record});
        // An empty array from save means the record was not persisted, so no taskId is returned.
        if (successObjs.length == 0) {
            return Result.error(ResManager.loadKDString("初始化失败。", "EmbeddingSearchInspectServiceImpl_16", "conc-conbs", new Object[0]));
        }

        Result result = Result.success();
        // billno was assigned when the record was created, so a reused record returns the same
        // taskId every run.
        result.put("taskId", record.getString("billno"));
        return result;
    }

    /**
     * Builds an itemId-to-entry-row map by parsing each row's iteminfo_tag JSON. Rows with empty
     * JSON or no "itemId" are skipped, and if two rows share an itemId the later row wins. Keys
     * are the deserialized JSON values, so the lookup in inspect succeeds only when
     * item.getItemId() returns an equal object of the same type.
     */
    private Map<Object, DynamicObject> getItemEntryRowMapping(DynamicObject record) {

        Map<Object, DynamicObject> itemIdEntryRowMap = new HashMap<>();

        DynamicObjectCollection examineEntry = record.getDynamicObjectCollection("examineentry");
        for (DynamicObject row : examineEntry) {
            String iteminfo_tag = row.getString("iteminfo_tag");
            if (StringUtils.isNotEmpty(iteminfo_tag)) {
                Map<String, Object> itemInfoMap = SerializationUtils.fromJsonString(iteminfo_tag, Map.class);
                Object itemId = itemInfoMap.get("itemId");
                if (itemId != null) {
                    itemIdEntryRowMap.put(itemId, row);
                }
            }
        }

        return itemIdEntryRowMap;
    }

    /**
     * Recounts every row, not only those touched in this pass. "A" counts as passed, "B" as
     * failed, "C" in neither count, and an empty status as still pending. While any row is
     * pending, executionstatus stays "2" and the end time and duration stay unset, as init left
     * them.
     */
    private void updateProgress(DynamicObject record) {

        // 重新遍历一次审查结果中的审查项
        int passNum = 0;
        int noPassNum = 0;

        // 判断是否审查结束
        boolean hasRunningItem = false;

        DynamicObjectCollection examineentry = record.getDynamicObjectCollection("examineentry");
        for (DynamicObject row : examineentry) {
            // Rows with a status other than A, B or empty change none of the counts.
            String examinestatus = row.getString("examinestatus");
            if ("A".equals(examinestatus)) {
                // 已通过
                passNum++;
            }
            if ("B".equals(examinestatus)) {
                // 不通过
                noPassNum++;
            }

            if (StringUtils.isEmpty(examinestatus)) {
                // 存在审查项还未有执行
                hasRunningItem = true;
            }
        }

        // 存在异步审查项，继续执行
        record.set("exampassedtems", passNum);
        // The counts are written even while rows are pending, so the record shows partial progress
        // between inspect calls.
        record.set("examfailedtems", noPassNum);

        // 当没有审查中的任务了之后，设置执行结束
        if (!hasRunningItem) {
            // 当前审查任务结束
            record.set("executionstatus", "0");
            Date bizEndDate = new Date();
            record.set("biztimeend", bizEndDate);
            // timeconsum is whole seconds since biztimebegin, rounded down, with a floor of 1. For
            // example, a start at 10:00:00.400 and an end at 10:00:00.900 give 500 ms, which is 0
            // s and is stored as 1; 125,700 ms is stored as 125.
            Long timeconsum = (bizEndDate.getTime() - record.getDate("biztimebegin").getTime()) / 1000;
            record.set("timeconsum", timeconsum.intValue() >= 1 ? timeconsum.intValue() : 1);// 耗时
        }
    }

    /**
     * 判断该单据是否存在审查中的任务，存在则返回错误提示
     */
    private Result exist(String entity, Object billId) {
        // Returns a success carrying "record" when a record exists and is not running, and a plain
        // success when there is none. Only a running record gives an error, which names who last
        // touched it and when.
        Result existResult = Result.success();
        QFilter filterEntity = new QFilter("examsrcentity.number", "=", entity);
        QFilter filterBillId = new QFilter("examsrcbillid", "=", billId);
        DynamicObject record = BusinessDataServiceHelper.loadSingle("mscon_examinerecord", new QFilter[]{filterEntity, filterBillId});
        if (record != null) {
            String executionstatus = record.getString("executionstatus");
            if ("2".equals(executionstatus)) {
                // The time shown prefers modifytime, then createtime, formatted with
                // Date.toLocaleString. When both are null, the time is an empty string.
                Date modifytime = record.getDate("modifytime");
                String inspectTime = "";
                if (modifytime != null) {
                    inspectTime = modifytime.toLocaleString();
                } else {
                    Date createtime = record.getDate("createtime");
                    if (createtime != null) {
                        inspectTime = createtime.toLocaleString();
                    }
                }
                // The name shown prefers the modifier's name and falls back to the creator's.
                String inspector = record.getString("modifier.name");
                if (StringUtils.isEmpty(inspector)) {
                    inspector = record.getString("creator.name");
                }
                return Result.error(ResManager.loadKDString("“%1$s”在“%2$s”开始审查，风险审查正在运行中，请勿重复操作。",
                        "EmbeddingSearchInspectServiceImpl_17", "conc-conbs", inspector, inspectTime));
            } else {
                existResult.put("record", record);
                return existResult;
            }
        }
        existResult.setStatus(InspectStatus.SUCCESS.getStatus());
        return existResult;
    }

    /**
     * Makes sure a vector repository for this bill holds the current content, and returns its
     * repoId and knowledgeId or an error. The path depends on queryEmbeddingRepository. With no
     * stored row, it calls createRepository. With a "success" repository, it compares hashes and
     * calls updateRepository when they differ. A "running" repository is refused. An "error"
     * result with repository data leads to re-vectorizing the stored repoId. Empty content returns
     * success with both ids null.
     */
    private Result embedding(String content, String entity, Object billId) {
        // 定义每次审查结果
        Result result = Result.success();
        Object repoId = null;
        Object knowledgeId = null;
        if (StringUtils.isNotEmpty(content)) {

            logger.info("文本内容不为空，可以向量化");
            // 判断是否之前已向量化过，mscon_embedding实体中存储了向量化的结果
            Result queryEmbeddingRepository = queryEmbeddingRepository(entity, billId);
            // The query's status decides which branch runs; any status other than "success" or
            // "error" falls through with both ids null.
            String status = queryEmbeddingRepository.getStatus();
            if ("success".equals(status)) {
                // 查询知识库信息成功
                logger.info("查询知识库成功");
                // 取出参数
                EmbeddingRepository repository = (EmbeddingRepository) queryEmbeddingRepository.get("data");
                if (repository != null) {

                    String repositoryStatus = repository.getStatus();
                    String srcHashCode = repository.getContentHashCode();
                    DynamicObject embeddingRecord = repository.getEmbeddingRecord();
                    // An unfinished earlier vectorization makes this call fail rather than wait.
                    // inspect then continues with null ids, so LLM items report the vectorization
                    // error.
                    if ("running".equals(repositoryStatus)) {
                        // 此次向量化失败
                        logger.info("上一次向量化还未结束。");
                        result.setStatus("error");
                        result.setMsg(ResManager.loadKDString("已存在运行中的向量化任务，请稍后再试。", "EmbeddingSearchInspectServiceImpl_18", "conc-conbs", new Object[0]));
                        return result;
                    }

                    // 知识库不在运行中，判断知识库状态是否为正常状态
                    logger.info("知识库不是运行中");

                    // Only the "success" state reads ids. Any other state leaves repoId and
                    // knowledgeId null in the result.
                    if ("success".equals(repositoryStatus)) {
                        // 成功状态
                        logger.info("知识库状态正常");
                        // 先判断文件是否被更改，与数据库中存的进行比对
                        String trgHashCode = generateHash(content);// 生成目标文件的哈希码
                        logger.info("src哈希码:" + srcHashCode + ",trg哈希码：" + trgHashCode);
                        // An empty stored hash, or one that differs, counts as a change. Only an
                        // exact match of the 64-character hex string reuses the stored ids without
                        // calling the service.
                        boolean isChange = StringUtils.isEmpty(srcHashCode) || !srcHashCode.equals(trgHashCode);
                        if (isChange) {
                            // 文件发生了变化,更新知识库
                            logger.info("文件发生变化");
                            repoId = repository.getRepoId();
                            knowledgeId = repository.getKnowledgeId();
                            logger.info("repoId:" + repoId);

                            // 更新知识库
                            Result updateResult = updateRepository(content, (Long) repoId, (Long) knowledgeId, billId);
                            // On failure, updateRepository's result is returned directly. That is
                            // either "error" from a failed restart or whatever status polling
                            // reported.
                            String updateResultStatus = updateResult.getStatus();
                            if ("success".equals(updateResultStatus)) {
                                // 更新成功
                                logger.info("知识库文件更新成功");
                                // 更新数据库
                                embeddingRecord.set("hashcode", trgHashCode);
                                embeddingRecord.set("modifier", RequestContext.get().getCurrUserId());
                                embeddingRecord.set("modifytime", new Date());
                                // 存储知识库id
                                knowledgeId = Optional.ofNullable(updateResult.getData().get("knowledgeId")).orElseGet(() -> 0L);
                                embeddingRecord.set("knowledgeid", knowledgeId);
                                // The hash is saved only after a successful update, so a failed
                                // update keeps the old hash and the next call sees the change
                                // again.
                                SaveServiceHelper.save(new DynamicObject[]{embeddingRecord});
                            } else {
                                // 更新文件失败
                                return updateResult;
                            }
                        } else {
                            // 文件无变化，直接返回
                            repoId = repository.getRepoId();
                            // Unchanged content reuses the stored ids without any call to the
                            // vectorization service.
                            knowledgeId = repository.getKnowledgeId();
                            logger.info("repoId:" + repoId);
                        }
                    }

                } else {
                    logger.info("之前还未向量化过，首次创建知识库");
                    // 知识库不存在，新增知识库记录
                    Result createResult = createRepository(content, entity, billId);
                    // createRepository returns the polled status along with the ids. Any
                    // non-success is turned into an error that keeps only its message.
                    String createResultStatus = createResult.getStatus();
                    if ("success".equals(createResultStatus)) {
                        logger.info("首次创建知识库成功");
                        // 创建知识库成功，获取知识库id
                        repoId = createResult.get("repoId");
                        knowledgeId = createResult.get("knowledgeId");
                        logger.info("repoId:" + repoId + " ,knowledgeId:" + knowledgeId);
                    } else {
                        logger.info("首次创建知识库失败");
                        result.setStatus("error");
                        result.setMsg(createResult.getMsg());
                        return result;
                    }
                }

            } else if ("error".equals(status)) {
                // 查询知识库信息失败
                logger.info("上一次向量化异常，重新向量化");
                // queryEmbeddingRepository attaches repository data only when a stored row exists
                // but its knowledge id is 0, is unknown to the service, or the service query
                // failed. Without data, the error result is returned unchanged.
                EmbeddingRepository repository = (EmbeddingRepository) queryEmbeddingRepository.get("data");
                if (repository == null) {
                    return queryEmbeddingRepository;
                }
                repoId = repository.getRepoId();

                // knowledgeId is still null at this point, so restartRepo receives a null
                // knowledge id. The new id is read from the update data below.
                Result updateResult = updateRepository(content, (Long) repoId, (Long) knowledgeId, billId);
                String updateResultStatus = updateResult.getStatus();
                if (!"success".equals(updateResultStatus)) {
                    logger.info("上一次向量化异常，重新向量化失败");
                    return updateResult;
                } else {
                    logger.info("上一次向量化异常，重新向量化成功");

                    // 更新数据库
                    DynamicObject embeddingRecord = repository.getEmbeddingRecord();
                    // The stored row gets the modifier, the modify time and the new knowledge id,
                    // with 0 when the update data has none.
                    if (!ObjectUtils.isEmpty(embeddingRecord)) {
                        embeddingRecord.set("modifier", RequestContext.get().getCurrUserId());
                        embeddingRecord.set("modifytime", new Date());
                        // 存储知识库id
                        embeddingRecord.set("knowledgeid", Optional.ofNullable(updateResult.getData().get("knowledgeId")).orElseGet(() -> 0L));
                        SaveServiceHelper.save(new DynamicObject[]{embeddingRecord});
                    }

                    // The knowledge id returned is the one from the restart, not the stale id the
                    // query reported.
                    Map<String, Object> data = updateResult.getData();
                    knowledgeId = data.get("knowledgeId");
                }
            }
        }

        // Both ids are put even when null. inspect passes null through to execute, where it means
        // "no repository".
        result.put("repoId", repoId);
        result.put("knowledgeId", knowledgeId);
        logger.info("embedding:" + SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * Creates a repository from the content as the file "embedding-<billId>.txt", so bill 42 gives
     * "embedding-42.txt". On success it stores repoid, the content hash, the source entity and id,
     * and the knowledge id in mscon_embedding, reusing an existing row for the same source. It
     * then polls isEmbedding and returns the poll's status and message with both ids.
     */
    private Result createRepository(String content, String entity, Object billId) {

        Result result = Result.success();

        // The same source filter as queryEmbeddingRepository, so the row saved here is the one
        // that later calls find.
        QFilter filterBillId = new QFilter("srcid", "=", billId);
        QFilter filterSrcEntity = new QFilter("srcentity", "=", entity);
        DynamicObject embeddingRecord = BusinessDataServiceHelper.loadSingle("mscon_embedding", new QFilter[]{filterBillId, filterSrcEntity});
        if (embeddingRecord == null) {
            //之前不存在向量化记录
            logger.info("首次创建，不存在向量化记录，新增向量化记录");
            embeddingRecord = BusinessDataServiceHelper.newDynamicObject("mscon_embedding");
        }

        String fileName = "embedding-" + billId + ".txt";
        logger.info("开始创建知识库");
        Result createRepo = EmbeddingHelper.createNewRepo(fileName, content);
        String createRepoStatus = createRepo.getStatus();
        if ("success".equals(createRepoStatus)) {
            logger.info("创建知识库成功");
            // 创建成功,获取知识库id
            Long newRepoId = (Long) createRepo.get("repoId");
            Long knowledgeId = (Long) createRepo.get("knowledgeId");
            // 更新数据库
            embeddingRecord.set("repoid", newRepoId);
            // The hash of this exact content is stored, and later embedding calls compare new
            // content against it.
            embeddingRecord.set("hashcode", generateHash(content));
            embeddingRecord.set("srcentity", entity);
            embeddingRecord.set("srcid", billId);
            long currUserId = RequestContext.get().getCurrUserId();
            embeddingRecord.set("creator", currUserId);
            embeddingRecord.set("createtime", new Date());
            embeddingRecord.set("modifier", currUserId);
            embeddingRecord.set("modifytime", new Date());
            // 存储知识库id
            embeddingRecord.set("knowledgeid", knowledgeId);

            // The row is saved before polling, so a later call finds the repository even when
            // polling does not report success.
            SaveServiceHelper.save(new DynamicObject[]{embeddingRecord});

            // 轮询查询是否向量化完毕

            Map<String, Object> embeddingResult = EmbeddingHelper.isEmbedding(newRepoId, knowledgeId);

            // Polling decides the status returned. A repository can exist, with its row saved,
            // while this call still reports failure.
            logger.info("轮询查询结果：" + SerializationUtils.toJsonString(embeddingResult));

            String status = (String) embeddingResult.get("status");
            String msg = (String) embeddingResult.get("msg");

            Result embeddingOperateResult = new Result();
            embeddingOperateResult.setStatus(status);
            embeddingOperateResult.setMsg(msg);
            embeddingOperateResult.put("repoId", newRepoId);
            embeddingOperateResult.put("knowledgeId", knowledgeId);
            return embeddingOperateResult;

        }

        logger.info("createRepository:" + SerializationUtils.toJsonString(result));
        return result;

    }

    /**
     * Replaces the repository's content through restartRepo, then polls isEmbedding with the
     * knowledge id that restartRepo returned rather than the one passed in. It returns the poll's
     * status and message together with restartRepo's data map, whose "knowledgeId" callers store.
     * A failed restart gives "error" with restartRepo's message.
     */
    private Result updateRepository(String content, Long repoId, Long knowledgeId, Object billId) {

        Result result = Result.success();

        // 更新知识库中的文件
        Result updateRepoFiles = EmbeddingHelper.restartRepo(repoId, content, knowledgeId, billId);// 传入knowledgeId 向量化中的知识库id
        String updateRepoFilesStatus = updateRepoFiles.getStatus();
        if ("success".equals(updateRepoFilesStatus)) {

            logger.info("重新向量化成功");
            // 更新成功，再轮询查看是否已经向量化完毕。获取向量化中的知识库id
            Map<String, Object> updateRepoFilesData = updateRepoFiles.getData();
            // This id can differ from the one passed in; the poll and the callers' stored
            // knowledge id both use this new value.
            Long knowledgeIdRestart = (Long) updateRepoFilesData.get("knowledgeId");
            // 轮询查询是否向量化完毕
            Map<String, Object> embeddingResult = EmbeddingHelper.isEmbedding(repoId, knowledgeIdRestart);
            String status = (String) embeddingResult.get("status");
            String msg = (String) embeddingResult.get("msg");

            // A new Result is built, so the status comes only from polling, while data comes from
            // the restart.
            Result embeddingOperateResult = new Result();
            embeddingOperateResult.setStatus(status);
            embeddingOperateResult.setMsg(msg);
            embeddingOperateResult.setData(updateRepoFilesData);
            return embeddingOperateResult;
        } else {
            logger.info("重新向量化失败");
            String msg = updateRepoFiles.getMsg();
            result.setMsg(msg);
            result.setStatus("error");
            logger.info("updateRepository:" + SerializationUtils.toJsonString(result));
            return result;
        }

    }

    /**
     * 查询向量化信息
     */
    private Result queryEmbeddingRepository(String entity, Object billId) {

        // Returns success without "data" when no mscon_embedding row exists for the bill.
        // embedding reads that as "create a repository".
        Result repositoryInfo = Result.success();

        QFilter filterBillId = new QFilter("srcid", "=", billId);
        QFilter filterSrcEntity = new QFilter("srcentity", "=", entity);
        DynamicObject embeddingRecord = BusinessDataServiceHelper.loadSingle("mscon_embedding", new QFilter[]{filterBillId, filterSrcEntity});
        if (embeddingRecord != null) {
            logger.info("存在向量化记录");
            // 数据库中存在关联的知识库，判断知识库id在向量化服务中是否还存在

            long repoId = embeddingRecord.getLong("repoid");
            long knowledgeId = embeddingRecord.getLong("knowledgeid");
            String hashcode = embeddingRecord.getString("hashcode");
            EmbeddingRepository embeddingRepository = new EmbeddingRepository();
            // A knowledge id of 0 counts as missing, and existRepo is not called for it because of
            // short-circuit evaluation. Either case gives "error" with the repository data
            // attached, which makes embedding re-vectorize the stored repoId.
            if (knowledgeId == 0 || !EmbeddingHelper.existRepo(knowledgeId)) {
                logger.error("知识库记录有误，需更新");
                repositoryInfo.setStatus("error");
                repositoryInfo.setMsg(ResManager.loadKDString("知识库记录有误，需更新。", "EmbeddingSearchInspectServiceImpl_20", "conc-conbs", new Object[0]));
                embeddingRepository.setRepoId(repoId);
                embeddingRepository.setKnowledgeId(knowledgeId);
                embeddingRepository.setEmbeddingRecord(embeddingRecord);
                repositoryInfo.put("data", embeddingRepository);
                return repositoryInfo;
            }

            logger.info("对应的知识库存在");
            // The status of the last vectorization is fetched only after the knowledge id is
            // confirmed to exist.
            Result queryRepoInfo = EmbeddingHelper.queryRepoInfo(repoId, knowledgeId);
            String status = queryRepoInfo.getStatus();
            if ("success".equals(status)) {
                logger.info("查询知识库成功");
                // 查询知识库成功，判断知识库状态，返回当前知识库最新状态
                Map<String, Object> data = queryRepoInfo.getData();
                if (data != null) {
                    logger.info("查询到了知识库信息");
                    // 获取当前知识库的状态
                    String repoStatus = (String) data.get("status");// F失败 I运行中 S成功
                    embeddingRepository.setContentHashCode(hashcode);
                    embeddingRepository.setEmbeddingRecord(embeddingRecord);
                    embeddingRepository.setRepoId(repoId);
                    embeddingRepository.setKnowledgeId(knowledgeId);
                    if ("S".equals(repoStatus)) {
                        logger.info("知识库上一次向量化成功");
                        embeddingRepository.setStatus("success");
                    }
                    if ("F".equals(repoStatus)) {
                        logger.info("知识库上一次向量化失败");
                        embeddingRepository.setStatus("error");
                    }
                    if ("I".equals(repoStatus)) {
                        logger.info("知识库上一次向量化运行中");
                        embeddingRepository.setStatus("running");
                    }
                    repositoryInfo.setStatus("success");
                    repositoryInfo.put("data", embeddingRepository);
                    return repositoryInfo;
                } else {
                    // A successful query with no data gives "error" without repository data, so
                    // embedding's error branch returns it unchanged.
                    logger.info("未查询到知识库信息");
                    String msg = queryRepoInfo.getMsg();
                    repositoryInfo.setStatus("error");
                    repositoryInfo.setMsg(msg);
                    return repositoryInfo;
                }
            } else {
                // A failed query attaches the repository data, so embedding retries by
                // re-vectorizing the stored repoId.
                logger.error("查询知识库失败");
                String msg = queryRepoInfo.getMsg();
                repositoryInfo.setStatus("error");
                repositoryInfo.setMsg(msg);
                embeddingRepository.setRepoId(repoId);
                embeddingRepository.setKnowledgeId(knowledgeId);
                embeddingRepository.setEmbeddingRecord(embeddingRecord);
                repositoryInfo.put("data", embeddingRepository);
                return repositoryInfo;
            }
        }

        // Reached only when no stored row exists; the result is the initial success with no
        // "data".
        logger.info("queryEmbeddingRepository:" + SerializationUtils.toJsonString(repositoryInfo));
        return repositoryInfo;
    }

    private Map<String, Object> generateTextFile(String fileName, String content, String formId) {
        Map<String, Object> result = new HashMap<>();
        try {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

            TempFileOutput output = tempFileCache.newOutput(fileName, 1000);

            try {
                output.write(content.getBytes("utf-8"));
            } catch (Exception e) {
                logger.error("写文件流异常", e);
            }

            String tempUrl = output.saveAsUrl();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            String appId = dataEntityType.getAppId();
            long pkId = DB.genGlobalLongId();
            String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, pkId, fileName, true);
            url = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
            // 文件信息
            Map<String, Object> fileInfo = new HashMap<>();
            fileInfo.put("fileName", fileName);
            fileInfo.put("filePath", url);
            // 文件大小
            int size = AttachmentServiceHelper.getFileSizeByPath(url);
            if (size <= 0) {
                size = content.length();
            }
            fileInfo.put("fileSize", size);
            fileInfo.put("fileType", "text");

            result.put("status", "success");
            result.put("file", fileInfo);
        } catch (Exception e) {
            logger.error("生成文件异常", e);
            result.put("status", "error");
            result.put("msg", e.getMessage());
        }

        logger.info("generateTextFile:" + SerializationUtils.toJsonString(result));
        return result;
    }
}
