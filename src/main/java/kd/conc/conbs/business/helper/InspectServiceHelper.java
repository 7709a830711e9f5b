/*
 * Starts an inspect task for one bill. It checks the input, matches a scheme through
 * InspectSchemaHelper, washes the text and builds the schema with the builder for the entity. It
 * then validates the schema and initialises the record through the InspectService. Only after init
 * yields a task id are the washed content and schema cached under that id and the conbs.inspect
 * event fired, so the cache is written before the event is triggered. Each earlier failure returns
 * an error Result and stops the chain.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.service.inspect.InspectService;
import kd.conc.conbs.business.service.inspect.InspectServiceFactory;
import kd.conc.conbs.business.service.inspect.builder.InspectSchemaBuilderFactory;
import kd.conc.conbs.common.enums.ErrorCode;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.InspectSchema;
import kd.conc.conbs.common.pojo.inspect.InspectStatus;

/**
 * 审查服务帮助类：创建审查任务
 */
public class InspectServiceHelper {

    private static final Log logger = LogFactory.getLog(InspectServiceHelper.class);

    /**
     * 创建审查任务（汇总合同信息，无文档文本）
     *
     * @param entityNumber 单据实体
     * @param billPk       单据主键
     * @return 创建结果，成功时 taskId 为任务号
     */
    public static Result createInspectTask(String entityNumber, Object billPk) {
        // Passes null content and no privacy info, so wash and the builder receive null text.
        return createInspectTask(null, entityNumber, billPk, null);
    }

    /**
     * 创建审查任务
     * Matches the bill's schema, builds it, validates it and creates the examine record
     * synchronously; the items then run in the inspect event, which reads the content and schema
     * cached under the task id.
     *
     * @param content      待审查文本
     * @param entityNumber 单据实体
     * @param billPk       单据主键
     * @param privacyInfo  隐私信息
     * @return 创建结果，成功时 taskId 为任务号
     */
    public static Result createInspectTask(String content, String entityNumber, Object billPk, Map<String, String> privacyInfo) {
        // Checked before matching, so a bad call never loads anything.
        if (StringUtils.isEmpty(entityNumber) || billPk == null) {
            return Result.error(ErrorCode.INSPECT_PARAMETER_ERROR);
        }
        // 匹配审查方案
        Object schemaId = InspectSchemaHelper.match(entityNumber, billPk);
        if (schemaId == null) {
            return Result.error(ErrorCode.NOT_MATCH_INSPECT_SCHEMA);
        }
        // With no service from the factory, an error is returned before any text is washed.
        InspectService inspectService = InspectServiceFactory.getInspectService();
        if (inspectService == null) {
            return Result.error(ErrorCode.NOT_FOUND_INSPECT_SERVICE);
        }
        // 清洗文本
        String washedContent = (String) inspectService.wash(content).get("content");

        // 构建审查方案
        InspectSchema inspectSchema;
        // An exception while building and a null schema both return BUILD_INSPECT_SCHEMA_ERROR;
        // only the log tells them apart.
        try {
            inspectSchema = InspectSchemaBuilderFactory.getInspectSchemaBuilder(entityNumber)
                    .build(washedContent, entityNumber, billPk, schemaId, privacyInfo);
        } catch (Exception e) {
            logger.error("构造审查方案异常。", e);
            return Result.error(ErrorCode.BUILD_INSPECT_SCHEMA_ERROR);
        }
        if (inspectSchema == null) {
            return Result.error(ErrorCode.BUILD_INSPECT_SCHEMA_ERROR);
        }

        // 校验、初始化审查记录
        Result validResult = inspectService.valid(washedContent, inspectSchema);
        // Any status other than the success status returns the validation result unchanged and
        // skips init.
        if (!InspectStatus.SUCCESS.getStatus().equals(validResult.getStatus())) {
            return validResult;
        }
        Result initResult = inspectService.init(washedContent, inspectSchema);
        // A success without a task id is also returned as is, so no cache entry or event is made
        // for it.
        String taskId = (String) initResult.get("taskId");
        if (!InspectStatus.SUCCESS.getStatus().equals(initResult.getStatus()) || StringUtils.isEmpty(taskId)) {
            return initResult;
        }

        // 缓存审查内容与方案（方案以map存放，审查事件据此还原）
        Map<String, Object> inspectInfo = new HashMap<>();
        inspectInfo.put("content", washedContent);
        // The schema is stored as a Map after a JSON round trip, so item subclasses keep only
        // their JSON fields, not their Java type.
        inspectInfo.put("schema", SerializationUtils.fromJsonString(SerializationUtils.toJsonString(inspectSchema), Map.class));
        MsconAppCacheHelper.put(taskId, inspectInfo);

        // 触发审查事件
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("taskId", taskId);
        eventData.put("appId", "conbs");
        // The payload carries just the task id and app id; content and schema have to come from
        // the cache.
        EventServiceHelper.triggerEventSubscribe("conbs.inspect", SerializationUtils.toJsonString(eventData));
        // The init result, holding the task id, is returned once the event has been triggered.
        return initResult;
    }
}
