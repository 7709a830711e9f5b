/*
 * Fetches the list of fields the AI extraction service can return and reshapes it for the caller.
 * queryAiPickFields calls getAllTieFields on OcrService through DispatchServiceHelper and parses
 * the JSON reply as a list. It then reads the "fields" array of the first element and maps each
 * entry's fnumber and fname to pickfieldnumber and pickfieldname.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class VarDataMappingHelper {
    private static final Log log = LogFactory.getLog(VarDataMappingHelper.class);
    /**
     * 查询AI提取字段
     *
     * @return 提取字段编码与名称列表
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> queryAiPickFields() {
        String cloudId = "ai";
        String appId = "cvp";
        String interfaceName = "OcrService";
        String methodName = "getAllTieFields";
        String numbers = "ie_mp_A39B74A5";
        String jsonData;
        try {
            jsonData = (String) DispatchServiceHelper.invokeBizService(cloudId, appId, interfaceName, methodName, new Object[]{numbers});
            log.info("调用AI微服务返回值：" + jsonData);
        } catch (Exception e) {
            log.error("调用AI微服务异常", e);
            // A failed call is logged and rethrown as a localized business exception, so callers
            // never get a partial list.
            throw new KDBizException(ResManager.loadKDString("获取“提取字段”失败，请联系管理员处理。", "VarDataMappingHelper_0", "conc-conbs", new Object[0]));
        }
        // A null reply, or a reply that parses to an empty list, yields an immutable empty list.
        if (jsonData == null) return Collections.emptyList();
        List<Map<String, Object>> pickFieldData = SerializationUtils.fromJsonStringToList(jsonData, Map.class);
        if (pickFieldData.isEmpty()) return Collections.emptyList();
        // Only the first element's "fields" list is used; any further elements are ignored.
        List<Map<String, Object>> fields = (List) pickFieldData.get(0).get("fields");
        List<Map<String, Object>> result = new ArrayList<>(fields.size());
        for (Map<String, Object> field : fields) {
            Map<String, Object> returnRowField = new HashMap<>();
            returnRowField.put("pickfieldnumber", field.get("fnumber"));
            returnRowField.put("pickfieldname", field.get("fname"));
            result.add(returnRowField);
        }
        return result;
    }
}
