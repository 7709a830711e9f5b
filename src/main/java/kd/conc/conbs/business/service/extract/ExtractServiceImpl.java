/*
 * Starts and reports extraction tasks that run a schema's extractor over an attachment file for a
 * business bill. Creating a task checks the license, the file, the schema's method, privacy
 * consent for methods A and B, and the bill. It then saves an mscon_extractrecord whose billno is
 * the request ID and hands the task to the extractor chosen by method. That record is the shared
 * state: queryExtractTask finds it by the same billno and reads its executionstatus, and a failed
 * extractor run rewrites that status to "1". The record must be saved before the extractor runs,
 * since both its failure handling and later queries look it up by task ID.
 */
package kd.conc.conbs.business.service.extract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ExtractServiceHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.service.extract.executor.BExtractor;
import kd.conc.conbs.business.service.extract.executor.BLExtractor;
import kd.conc.conbs.business.service.extract.executor.BNExtractor;
import kd.conc.conbs.business.service.extract.executor.BNLExtractor;
import kd.conc.conbs.business.service.extract.executor.Extractor;
import kd.conc.conbs.common.pojo.extract.ExtractItem;
import kd.conc.conbs.common.pojo.extract.ExtractParam;
import kd.conc.conbs.common.pojo.extract.ExtractSchema;

public class ExtractServiceImpl implements ExtractService {

    private static Log log = LogFactory.getLog(ExtractServiceImpl.class);

    /**
     * @param url
     * @param schemaId
     * @param entity
     * @param pkId
     * @return 创建结果
     */
    public Map createExtractTaskForValid(String url, Object schemaId, String entity, Object pkId) {
        // Params carry only a confidence, taken from the extract parameter settings or 99 when the
        // settings exist without one. When the settings are null, params stays empty and the
        // extractor later gets a null confidence. The caller's schemaId is used as given, with no
        // schema matching.
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> extractParams = ParamSettingsInfoHelper.getExtractParams();
        if (extractParams != null) {
            Integer confidence = (Integer) extractParams.get("confidence");
            if (confidence != null) {
                params.put("confidence", confidence);
            } else {
                params.put("confidence", 99);
            }
        }
        return createExtractTask(url, schemaId, entity, pkId, params);
    }

    /**
     * @param url
     * @param entity
     * @param pkId 单据主键
     * @return 创建结果
     */
    public Map createExtractTask(String url, String entity, Object pkId) {
        // Same confidence defaulting as createExtractTaskForValid, but delegates to the overload
        // that matches a schema from the bill itself.
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> extractParams = ParamSettingsInfoHelper.getExtractParams();
        if (extractParams != null) {
            Integer confidence = (Integer) extractParams.get("confidence");
            if (confidence != null) {
                params.put("confidence", confidence);
            } else {
                params.put("confidence", 99);
            }
        }
        return createExtractTask(url, entity, pkId, params);
    }

    /**
     * @param url
     * @param entity
     * @param pkId
     * @param params
     * @return 创建结果
     */
    @Override
    public Map createExtractTask(String url, String entity, Object pkId, Map<String, Object> params) {
        // Resolves the schema from the loaded bill, then continues through the schemaId overload.
        // When entity is empty or pkId is null, no branch runs and an empty map is returned, with
        // no status key.
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isNotEmpty(entity) && pkId != null) {
            //获取业务数据
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, entity);
            if (bill != null) {
                //匹配智能提取方案
                ExtractSchema schema = ExtractServiceHelper.matchExtractSchema(bill);
                if (schema != null) {
                    Object schemaId = schema.getSchemaId();//提取方案标识
                    return createExtractTask(url, schemaId, entity, pkId, params);
                } else {
                    result.put("status", "error");
                    result.put("msg", ResManager.loadKDString("未匹配到智能提取方案。", "ExtractServiceImpl_0", "conc-conbs"));
                }
            } else {
                result.put("status", "error");
                result.put("msg", ResManager.loadKDString("单据不存在或已被删除。", "ExtractServiceImpl_1", "conc-conbs"));
            }
        }
        return result;
    }

    /**
     * Stores the URL, schema and params in the app cache under the task ID, then fires the
     * conbs.extract event. The event payload holds only taskId and appId, so a subscriber can
     * reach the rest only through the cache entry, which is why the put comes first.
     */
    private static void execute(String url, ExtractSchema schema, String taskId, Map<String, Object> params) {
        //获取参数
        Map<String, Object> paramInfo = new HashMap<>();
        paramInfo.put("url", url);
        paramInfo.put("schema", schema);
        paramInfo.put("params", params);

        //存入缓存
        MsconAppCacheHelper.put(taskId, paramInfo);

        //触发提取事件
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("taskId", taskId);
        eventData.put("appId", "conbs");
        EventServiceHelper.triggerEventSubscribe("conbs.extract", SerializationUtils.toJsonString(eventData));
    }

    /**
     * 查询提取结果
     *
     * @param taskId
     * @return 查询结果
     */
    @Override
    public Map<String, Object> queryExtractTask(String taskId) {
        // Looks up the record whose billno equals the task ID and maps its executionstatus. "0"
        // gives success with values, "1" gives error, and "2" and "3" give running and terminal
        // with runprogress as percent. Any other status, including null, returns a map with no
        // status key, and any exception is logged and returned as an error.
        Map<String, Object> data = new HashMap<>();
        try {
            DynamicObject taskResult = BusinessDataServiceHelper.loadSingle("mscon_extractrecord",
                    new QFilter[]{new QFilter("billno", "=", taskId)});
            if (taskResult == null) {
                data.put("status", "error");
                data.put("msg", ResManager.loadKDString("未查询到提取任务。", "ExtractServiceImpl_2", "conc-conbs"));
            } else {
                String executionStatus = taskResult.getString("executionstatus");
                if ("0".equalsIgnoreCase(executionStatus)) {//执行成功
                    DynamicObjectCollection extinfoentry = taskResult.getDynamicObjectCollection("extinfoentry");
                    List<Map<String, Object>> extractValues = new ArrayList<>();

                    // A table variable is rebuilt in a second pass because its type B entry's
                    // primary key is the pid of its child rows. If two entries share a variable
                    // number, the later one overwrites the earlier.
                    Map<String, Object> varEntryIdMap = new HashMap<>();//key:变量编码，Value：数字表格分录内码
                    Map<Object, List<DynamicObject>> pidEntryMap = new HashMap<>();//key:分录的pid，value：pid相同的分录集合
                    for (DynamicObject entry : extinfoentry) {
                        DynamicObject vardata = entry.getDynamicObject("vardata");
                        if (vardata != null) {
                            String number = vardata.getString("number");
                            String name = vardata.getLocaleString("name").getLocaleValue();
                            String vartype = vardata.getString("vartype");
                            String bfbillresult = entry.getString("bfbillresult_tag");

                            // A type A tag is split on semicolons, so "X;Y" yields ["X", "Y"].
                            // Type A entries with an empty tag are left out.
                            if ("A".equalsIgnoreCase(vartype) && StringUtils.isNotEmpty(bfbillresult)) {//普通变量
                                String[] values = bfbillresult.split(";");
                                Map<String, Object> varInfo = new HashMap<>();
                                varInfo.put("number", number);
                                varInfo.put("name", name);
                                varInfo.put("type", vartype);
                                varInfo.put("value", Arrays.asList(values));
                                extractValues.add(varInfo);
                            }

                            if ("B".equalsIgnoreCase(vartype)) {//数字表格
                                varEntryIdMap.put(number, entry.getPkValue());
                            }
                        }

                        // Entries with a non-zero pid are child rows. They are grouped by pid
                        // whether or not they carry a vardata, so the table pass below can find
                        // them.
                        Object pid = entry.get("pid");
                        if (pid != null && (long) pid != 0) {
                            List<DynamicObject> subEntrys = pidEntryMap.computeIfAbsent(pid, key -> new ArrayList<>());
                            subEntrys.add(entry);
                        }
                    }

                    //整理数字表格
                    for (Map.Entry<String, Object> entry : varEntryIdMap.entrySet()) {
                        String number = entry.getKey();
                        Object entryId = entry.getValue();
                        List<DynamicObject> entrys = pidEntryMap.get(entryId);
                        if (entrys != null && entrys.size() > 0) {
                            List<String> values = entrys.stream()
                                    .map(item -> item.getString("bfbillresult_tag")).collect(Collectors.toList());
                            Map<String, Object> varInfo = new HashMap<>();
                            varInfo.put("number", number);
                            varInfo.put("type", "B");
                            varInfo.put("value", values);
                            extractValues.add(varInfo);
                        }
                    }

                    // Status is success even when nothing was extracted. The data key is added
                    // only when at least one variable produced values.
                    data.put("status", "success");
                    if (extractValues != null && extractValues.size() > 0) {
                        data.put("data", extractValues);
                    }
                } else if ("1".equalsIgnoreCase(executionStatus)) {//执行失败
                    data.put("status", "error");
                    data.put("msg", ResManager.loadKDString("提取失败。", "ExtractServiceImpl_3", "conc-conbs"));
                } else if ("2".equalsIgnoreCase(executionStatus)) {//处理中
                    data.put("status", "running");
                    int percent = taskResult.getInt("runprogress");
                    data.put("percent", percent);
                } else if ("3".equalsIgnoreCase(executionStatus)) {//执行超时
                    // Timeout uses a fixed message, not a ResManager string, and still reports the
                    // progress reached.
                    data.put("status", "terminal");
                    data.put("msg", "提取超时，请稍后再试。");
                    int percent = taskResult.getInt("runprogress");
                    data.put("percent", percent);
                }
            }
        } catch (Exception e) {
            data.put("status", "error");
            data.put("msg", ResManager.loadKDString("查询提取结果异常。", "ExtractServiceImpl_4", "conc-conbs"));
            log.info("查询提取结果异常:" + e.getMessage(), e);
        }
        return data;
    }

    /**
     * 创建提取任务
     *
     * @param url
     * @param schemaId
     * @param entity
     * @param pkId
     * @param params
     * @return 创建结果
     */
    @Override
    public Map createExtractTask(String url, Object schemaId, String entity, Object pkId, Map<String, Object> params) {

        // Checks run in order and the first failure ends creation: license, file URL, schema built
        // from schemaId, non-empty method, privacy consent for methods A and B, then entity and
        // pkId.
        Map<String, Object> result = new HashMap<>(6);

        //鉴权
        Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
        // Anything other than Boolean.TRUE in the license result's status, including a missing
        // value, rejects the request and returns the license check's own message.
        if (!Boolean.TRUE.equals(checkResult.get("status"))) {
            result.put("status", "error");
            result.put("msg", checkResult.get("msg"));
            return result;
        }

        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // An empty URL is rejected before the attachment file service is asked whether the file
        // exists.
        if (StringUtils.isEmpty(url) || !fileService.exists(url)) {
            result.put("status", "error");
            result.put("msg", ResManager.loadKDString("提取失败，文件地址错误。",
                    "ExtractServiceImpl_5", "conc-conbs"));
            return result;
        }

        //生成提取任务ID
        String taskId = RequestContext.get().getRequestId();
        // The request ID is also the task ID and the billno that queryExtractTask later searches
        // by. It is placed in data before the schema checks, so error results from here on still
        // carry it alongside status error.
        result.put("status", "success");
        result.put("data", taskId);
        //构造提取方案
        ExtractSchema schema = ExtractServiceHelper.buildExtractSchema(schemaId);
        log.info("提取方案：" + SerializationUtils.toJsonString(schema));
        if (schema != null) {
            String method = schema.getMethod();
            if (StringUtils.isEmpty(method)) {
                result.put("status", "error");
                result.put("msg", ResManager.loadKDString("创建提取任务失败，请联系管理员。",
                        "ExtractServiceImpl_6", "conc-conbs"));
            } else {
                // Only methods A and B ask the ai gai GaiPrivacyService for the user's consent; C
                // and D skip the check.
                if ("A".equals(method) || "B".equals(method)) {//判断隐私协议签订
                    Boolean isUserAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai",
                            "GaiPrivacyService", "isUserAgree", new Object[] {});
                    if (!isUserAgree) {
                        result.put("status", "error");
                        result.put("msg", ResManager.loadKDString("当前用户未签署隐私协议。",
                                "ExtractService_0", "conc-conbs"));
                        return result;
                    }
                }
                if (StringUtils.isEmpty(entity) || pkId == null) {
                    result.put("status", "error");
                    result.put("msg", ResManager.loadKDString("创建提取任务失败，请联系管理员。",
                            "ExtractServiceImpl_10", "conc-conbs"));
                } else if (StringUtils.isNotEmpty(entity) && pkId != null) {
                    //查询业务数据
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, entity);
                    // initExtractResult accepts a null bill and then leaves the source bill fields
                    // unset. The extractor runs only if the record is saved.
                    if(initExtractResult(taskId, bill, schema)){
                        // A null params is replaced so pkId and entity can be added. A non-null
                        // map from the caller is modified in place.
                        if (params == null) {
                            params = new HashMap<>();
                        }
                        params.put("pkId", pkId);
                        params.put("entity", entity);
                        Map<String, Object> extractTask = executeExtractTask(url, schema, taskId, params);
                        // The extractor's status and msg replace the success set earlier, so a
                        // successful run leaves msg mapped to null.
                        result.put("status", extractTask.get("status"));
                        result.put("msg", extractTask.get("msg"));
                    }else{
                        result.put("status", "error");
                        result.put("msg", ResManager.loadKDString("创建提取任务失败，请联系管理员。",
                                "ExtractServiceImpl_11", "conc-conbs"));
                    }
                }
            }
        } else {
            result.put("status", "error");
            result.put("msg", ResManager.loadKDString("未匹配到智能提取方案。",
                    "ExtractServiceImpl_12", "conc-conbs"));
        }
        return result;
    }

    /**
     * Passes straight to extract. The returned map holds status, plus msg on failure.
     */
    private Map<String, Object> executeExtractTask(String url, ExtractSchema schema, String taskId, Map<String, Object> params) {
        //调用提取接口
        return extract(url, schema, taskId, params);
    }

    /**
     * Returns success unless arguments are missing or the extractor throws. Method A selects
     * BNLExtractor, B selects BNExtractor, C selects BExtractor and D selects BLExtractor. Any
     * other method leaves extractor null, so nothing runs and success is returned. Method is
     * non-empty here because createExtractTask returns earlier otherwise.
     */
    private Map<String, Object> extract(String url, ExtractSchema schema, String taskId, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", "success");
        if (StringUtils.isEmpty(url) || schema == null || StringUtils.isEmpty(taskId)) {
            result.put("status", "error");
            result.put("msg", "提取失败，参数缺失。");
        } else {
            String extractType = schema.getMethod();
            Extractor extractor = null;
            switch (extractType) {
                case "A": {
                    extractor = new BNLExtractor();
                    break;
                }
                case "B": {
                    extractor = new BNExtractor();
                    break;
                }
                case "C": {
                    extractor = new BExtractor();
                    break;
                }
                case "D": {
                    extractor = new BLExtractor();
                    break;
                }
            }
            if (extractor != null) {
                try {
                    // The extract elements are the schema's items, the same list initExtractResult
                    // used to create the record's entries.
                    ExtractParam extractParam = new ExtractParam(schema, taskId);
                    extractParam.setExtractElements(schema.getExtractItems());

                    // The entity comes from the schema, not from the entity argument. The bill ID
                    // is set, as a string, only when both that entity and pkId are present.
                    String entity = schema.getEntity();
                    Object pkId = params.get("pkId");
                    if (StringUtils.isNotEmpty(entity) && pkId != null) {
                        extractParam.setEntity(entity);
                        extractParam.setBillId(String.valueOf(pkId));//业务数据主键
                    }
                    // Confidence may be null when the settings supplied none. conttype is read
                    // only from params and is null unless the caller put it there.
                    if (params != null) {
                        extractParam.setConfidence((Integer) params.get("confidence"));
                        extractParam.setContractType((String) params.get("conttype"));
                    }
                    extractParam.setUrl(url);
                    extractor.extract(extractParam);
                } catch (Exception e) {
                    // On failure, the record saved by initExtractResult is set to executionstatus
                    // "1", so queryExtractTask reports the extraction as failed instead of
                    // running. The exception message is returned in msg.
                    log.error("提取执行错误", e);
                    DynamicObject extractResult = BusinessDataServiceHelper.loadSingle("mscon_extractrecord",
                            new QFilter[]{new QFilter("billno", "=", taskId)});
                    if (extractResult != null) {//提取失败
                        extractResult.set("executionstatus", "1");
                        SaveServiceHelper.save(new DynamicObject[]{extractResult});
                    }
                    result.put("status", "error");
                    result.put("msg", "提取失败：" + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Creates and saves the record's header and entries for a new task, and returns false when the
     * save returns no objects. Status "2" makes queryExtractTask report the task as running until
     * the extractor changes it.
     */
    private Boolean initExtractResult(String taskId, DynamicObject bill, ExtractSchema schema) {
        DynamicObject extractResult = BusinessDataServiceHelper.newDynamicObject("mscon_extractrecord");
        //初始化提取结果表头
        Object schemaId = schema.getSchemaId();
        extractResult.set("pickscheme", schemaId);
        extractResult.set("billno", taskId);
        extractResult.set("executionstatus", "2");//执行中
        if (bill != null) {
            // The source entity is found in bos_entityobject by the bill's entity type name. The
            // source bill number is read from whichever property the entity type declares as its
            // bill number.
            BillEntityType billDataEntityType = (BillEntityType) bill.getDataEntityType();

            //业务实体
            DynamicObject entityObj = BusinessDataServiceHelper.loadSingle("bos_entityobject",
                    new QFilter[]{new QFilter("number", "=", billDataEntityType.getName())});
            extractResult.set("extractsrcentity", entityObj);

            //原始单据
            extractResult.set("extractsrcbill", bill.getString(billDataEntityType.getBillNo()));

            //组织
            MainOrgProp mainOrgProperty = billDataEntityType.getMainOrgProperty();
            // Org is set only for entity types that declare a main org property.
            if (mainOrgProperty != null) {
                extractResult.set("org", bill.get(mainOrgProperty.getName()));
            }

            //原始单据ID
            extractResult.set("extractsrcbillid", bill.getLong("id"));
        }
        //其他
        extractResult.set("creator", RequestContext.get().getCurrUserId());
        extractResult.set("biztimebegin", new Date());
        extractResult.set("createtime", new Date());
        extractResult.set("billstatus", "A");//新建

        //初始化提取结果分录
        List<ExtractItem> elements = schema.getExtractItems();
        // One entry is added for each mscon_vardata whose number matches an extract item, ordered
        // by name. Items with no matching variable get no entry, and repeated item numbers
        // collapse through the set.
        DynamicObject[] varDatas = BusinessDataServiceHelper.load("mscon_vardata", "id,numbner,name,vartype",
                new QFilter[]{new QFilter("number", "in", elements.stream()
                        .map(item -> item.getNumber()).collect(Collectors.toSet()))}, "name");
        DynamicObjectCollection extinfoentry = extractResult.getDynamicObjectCollection("extinfoentry");
        for (int i = 0; i < varDatas.length; i++) {
            DynamicObject varData = varDatas[i];
            DynamicObject entry = extinfoentry.addNew();
            entry.set("vardata", varData);
        }

        //保存提取结果
        Object[] successObjs = SaveServiceHelper.save(new DynamicObject[]{extractResult});
        // An empty result from the save counts as failure, so createExtractTask reports an error
        // and no extractor runs.
        if(successObjs.length == 0){
            return false;
        }

        log.info("提取任务初始化成功");
        return true;
    }

    /**
     * 获取关键信息和业务字段映射关系
     * @param entityId
     * @return
     */
    private Map<String, String> getKeyPoint_BizFieldMapping(String entityId) {
        // Maps each variable number to a business field number from the enabled mscon_bizmapping
        // for the given entity number. Entries without vardata are skipped, a repeated variable
        // number keeps the last field, and no matching mapping yields an empty map.
        Map<String, String> keyPoint_BizFieldMap = new HashMap<>();
        QFilter entityFilter = new QFilter("entity.number", "=", entityId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject bizMapping = BusinessDataServiceHelper.loadSingle("mscon_bizmapping",
                new QFilter[]{entityFilter, enableFilter});
        if (bizMapping != null) {
            DynamicObjectCollection entrys = bizMapping.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                DynamicObject vardata = entry.getDynamicObject("vardata");
                String bizFieldNumber = entry.getString("bizfieldnumber");
                if (vardata != null) {
                    String varNumber = vardata.getString("number");
                    keyPoint_BizFieldMap.put(varNumber, bizFieldNumber);
                }
            }
        }
        return keyPoint_BizFieldMap;
    }

}
