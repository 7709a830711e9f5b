/*
 * Consumes a business event whose source is a JSON list of maps, takes the task id from the first
 * map that has one, and loads the extraction request (url, schema, params) that was cached under
 * that id. The cache entry is removed before any work starts, so each cached request is used at
 * most once. extract then picks an Extractor from the schema's method code, fills an ExtractParam
 * from the schema and params, and runs it. If the extractor throws, the error is logged and the
 * matching mscon_extractrecord is marked with executionstatus "1".
 */
package kd.conc.conbs.business.service.extract.event;

import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.service.extract.executor.BExtractor;
import kd.conc.conbs.business.service.extract.executor.BNExtractor;
import kd.conc.conbs.business.service.extract.executor.BNLExtractor;
import kd.conc.conbs.business.service.extract.executor.Extractor;
import kd.conc.conbs.common.pojo.extract.ExtractParam;
import kd.conc.conbs.common.pojo.extract.ExtractSchema;

/**
 * 业务事件-提取任务完成事件处理类
 *
 **/
public class ExtractEventService implements IEventServicePlugin {

    private static final Log log = LogFactory.getLog(ExtractEventService.class);

    /**
     * Returns the event id whether or not an extraction was found or started, so the return value
     * never reports the outcome.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        String variables = evt.getSource();
        if (StringUtils.isNotEmpty(variables)) {
            String taskId = null;
            // Every list element is treated as a map; only the first one containing a taskId key
            // counts, e.g. [{"a":1},{"taskId":"T1"},{"taskId":"T2"}] yields T1.
            List<Map<String, Object>> variableInfos = SerializationUtils.fromJsonString(variables, List.class);
            if (variableInfos != null) {
                for (Map<String, Object> variableInfo : variableInfos) {
                    if (variableInfo.containsKey("taskId")) {
                        taskId = (String) variableInfo.get("taskId");
                        break;
                    }
                }
            }
            if (StringUtils.isNotEmpty(taskId)) {
                Map<String, Object> extractInfo = MsconAppCacheHelper.get(taskId, Map.class);
                if (extractInfo != null) {
                    // Removed even if schema conversion or extraction later fails, so a repeated
                    // event for the same id finds no entry and does nothing.
                    MsconAppCacheHelper.remove(taskId);
                    String url = (String) extractInfo.get("url");
                    Map<String, Object> schemaMap = (Map) extractInfo.get("schema");
                    if (schemaMap != null) {
                        // A null result from conversion silently ends handling, with no record
                        // update.
                        ExtractSchema schema = ExtractSchema.convert(schemaMap);
                        if (schema != null) {
                            Map<String, Object> params = (Map) extractInfo.get("params");
                            this.extract(url, schema, taskId, params);
                        }
                    }
                }
            }
        }
        return evt.getEventId();
    }

    private void extract(String url, ExtractSchema schema, String taskId, Map<String, Object> params) {
        if (StringUtils.isEmpty(url) || (schema == null) || StringUtils.isEmpty(taskId)) {
            return;
        }
        String extractType = schema.getMethod();
        Extractor extractor = null;
        // A null method code makes this switch throw NullPointerException outside the try below,
        // so it propagates out of handleEvent instead of updating the record.
        switch (extractType) {
            case "A": // 通用提取 + 大模型提取
                extractor = new BNLExtractor();
                break;
            case "B": // 通用提取
                extractor = new BNExtractor();
                break;
            case "C": // 书签提取
                extractor = new BExtractor();
                break;
            // Unknown codes leave extractor null, so nothing runs and no record is touched.
            default:
                // 其他类型暂不支持
                break;
        }
        if (extractor != null) {
            try {
                ExtractParam extractParam = new ExtractParam(schema, taskId);
                // 待提取项
                extractParam.setExtractElements(schema.getExtractItems());
                // 单据信息
                String entity = schema.getEntity();
                Object pkId = (params != null) ? params.get("pkId") : null;
                // Entity and bill id are set together or not at all; a missing entity or pkId
                // leaves both unset.
                if (StringUtils.isNotEmpty(entity) && (pkId != null)) {
                    extractParam.setEntity(entity);
                    extractParam.setBillId(String.valueOf(pkId));
                }
                // 置信度
                Integer confidence = null;
                if (params != null) {
                    // The cast accepts null but throws ClassCastException for non-Integer values,
                    // which the catch below turns into the failure status.
                    confidence = (Integer) params.get("confidence");
                }
                extractParam.setConfidence(confidence);
                // 合同类型
                Object contractType = (params != null) ? params.get("conttype") : null;
                // ObjectUtils.isEmpty skips both null and empty values, leaving the contract type
                // unset.
                if (!ObjectUtils.isEmpty(contractType)) {
                    extractParam.setContractType((String) contractType);
                }
                // 文件
                extractParam.setUrl(url);
                extractor.extract(extractParam);
            } catch (Exception e) {
                log.error("提取执行错误", e);
                // Finds the record whose billno equals the task id; if none exists, the failure is
                // only logged.
                DynamicObject extractResult = BusinessDataServiceHelper.loadSingle("mscon_extractrecord",
                        new QFilter[]{new QFilter("billno", "=", taskId)});
                if (extractResult != null) {
                    extractResult.set("executionstatus", "1");
                    SaveServiceHelper.save(new DynamicObject[]{extractResult});
                }
            }
        }
    }

}
