/*
 * Submits an asynchronous structured-extraction task with only the common pass enabled and the
 * large-model pass off, with a callback service and method named for the result. Plan info holds
 * the schema's description, name and number, a document description built from the contract type,
 * and a JSON list of fields, one per extract item. Unlike the LLM variants it adds no LLM
 * configuration parameters. On a zero error code it caches the ExtractParam under the returned
 * task id for the callback.
 */
package kd.conc.conbs.business.service.extract.executor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.AIServiceHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.common.pojo.extract.ComplexExtractParam;
import kd.conc.conbs.common.pojo.extract.ExtractItem;
import kd.conc.conbs.common.pojo.extract.ExtractParam;
import kd.conc.conbs.common.pojo.extract.ExtractSchema;

public class BNExtractor extends AbstractExtractor {

    private static Log log = LogFactory.getLog(BNLExtractor.class);

    @Override
    public void extract(ExtractParam param) {
        // 发起结构化提取任务
        ComplexExtractParam complexExtractParam = new ComplexExtractParam();
        Map<String, String> serviceInfo = new HashMap<>();
        serviceInfo.put("bizCloudId", "conc");
        serviceInfo.put("bizAppId", "conbs");
        serviceInfo.put("bizCallBackService", "AsyncGptExtractCallBackService");
        serviceInfo.put("bizCallBackMethod", "callBack");
        // The callback's service and method names let the AI service report completion
        // asynchronously.
        complexExtractParam.setCallBack(serviceInfo);
        // 方案
        ExtractSchema schema = param.getSchema();
        // 文档
        complexExtractParam.setUrl(param.getUrl());
        // 全文提取
        complexExtractParam.setPageListStr("all");
        // 方案信息
        Map<String, Object> planInfo = new HashMap<>();
        planInfo.put("fdescription", schema.getDesc());
        String contractType = param.getContractType();
        if (StringUtils.isNotEmpty(contractType)) {
            // The contract type is inserted into a fixed sentence; an empty type falls back to a
            // generic sentence.
            planInfo.put("fdocdescrip", String.format("这是一份\"%s\"类型的合同。", contractType));
        } else {
            planInfo.put("fdocdescrip", "这是一份合同文件。");
        }
        planInfo.put("fbusinessconfig", "A");
        planInfo.put("fcommonextract", true);
        planInfo.put("fname", schema.getSchemaName());
        planInfo.put("fnumber", schema.getSchemaNumber());
        // 是否使用大模型提取
        planInfo.put("fusellmextract", false);
        complexExtractParam.setPlanInfo(planInfo);
        // 待提取项
        List<ExtractItem> extractItems = schema.getExtractItems();
        // Item i becomes field i with seq i, so the serialized order matches the schema's item
        // order.
        Map<String, Object>[] fields = new HashMap[extractItems.size()];
        for (int i = 0; i < extractItems.size(); i++) {
            ExtractItem item = extractItems.get(i);
            Map<String, Object> field = new HashMap<>();
            field.put("fextractfield", item.getName());
            field.put("foutput", item.getOutPutRule());
            field.put("fexdescription", item.getExtractRule());
            field.put("seq", i);
            String groupNumber = item.getGroupNumber();
            if (StringUtils.isEmpty(groupNumber)) {
                groupNumber = "0";
            }
            String type = item.getType();
            // Only type "B" items carry ftablename; an empty group number becomes "0", e.g. a type
            // "B" item without a group gets ftablename "0".
            if ("B".equals(type)) {
                field.put("ftablename", groupNumber);
            }
            field.put("varNumber", item.getNumber());
            fields[i] = field;
        }
        // The fields are serialized to a JSON string.
        planInfo.put("ffields", SerializationUtils.toJsonString(fields));
        Map<String, Object> complexExtractTaskInfo = AIServiceHelper.complexExtract(complexExtractParam);
        if (complexExtractTaskInfo != null) {
            Integer errorCode = (Integer) complexExtractTaskInfo.get("errorCode");
            // A non-zero errorCode raises KDBizException with the service's description, so no
            // cache entry is written.
            if (0 != errorCode.intValue()) {
                throw new KDBizException((String) complexExtractTaskInfo.get("description"));
            } else {
                Map<String, Object> data = (Map<String, Object>) complexExtractTaskInfo.get("data");
                if (data != null) {
                    Object ocrTaskId = data.get("taskId");
                    // String.valueOf turns a missing task id into the key "null"; a null response
                    // or null data skips caching without error.
                    MsconAppCacheHelper.put(String.valueOf(ocrTaskId), param);
                }
            }
        }
    }

}
