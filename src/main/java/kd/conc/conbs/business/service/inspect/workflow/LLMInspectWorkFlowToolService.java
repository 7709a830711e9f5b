/*
 * Runs an AI agent flow for one inspection item against chunks of document content. It loads the
 * item's name, rule, tool mode and manual tool selection from the cached mscon_examineitems entry,
 * then adds the chunks serialized as JSON. The flow number comes from the "toolprompt" inspect
 * parameter; when that is empty, no flow runs. Flow messages are only checked for errors, which
 * are logged. The method returns the string held in result, which starts empty. Any exception
 * during the run is logged and rethrown as a localized KDBizException.
 */
package kd.conc.conbs.business.service.inspect.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.service.inspect.executor.LLMSearchInspectItemExecutor;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;

public class LLMInspectWorkFlowToolService {

	/**
	 * The logger is created for LLMSearchInspectItemExecutor, so this class's messages appear
	 * under that class's name.
	 */
	private static final Log logger = LogFactory.getLog(LLMSearchInspectItemExecutor.class);

	public String invokeWorkFlow(LLMInspectItem item, List<List<Map<String, Object>>> chunks) {
		// A null item id is replaced by 0, so the cache lookup still runs with a valid filter
		// value.
		Object id = Optional.ofNullable(item.getId()).orElseGet(()->0);
		AtomicReference<String> result = new AtomicReference<>("");
		DynamicObject loadSingleFromCache = BusinessDataServiceHelper.loadSingleFromCache("mscon_examineitems", new QFilter[] {
				new QFilter("id","=",id) });
		// When no item is found, the flow is skipped and the initial empty result is returned.
		if(!ObjectUtils.isEmpty(loadSingleFromCache)) {
			String name = loadSingleFromCache.getString("name"),
					rule = loadSingleFromCache.getString("examinerule"),
					toolcall = loadSingleFromCache.getString("toolcall"),
					maSelection = loadSingleFromCache.getString("manualselection");
			try {
				Map<String, String> map = new HashMap<>();
				map.put("inspectitem", name);
				map.put("inspectrule", rule);
				// The chunk lists are passed to the flow as a single JSON string parameter.
				map.put("chunk", SerializationUtils.toJsonString(chunks));
				map.put("tool_mode", toolcall);
				map.put("tool_list", maSelection);
				Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
				String toolPprompt = String.valueOf(Optional.ofNullable(inspectParams.get("toolprompt")).orElseGet(()->""));
				// Without a configured flow number, the method returns before any SDK client is
				// created.
				if(toolPprompt.isEmpty()) {
					return "";
				}
				RunFlowRequest req = RunFlowRequest.builder()
						.flowNumber(toolPprompt).query("开始审查").params(map)
						.build();
				SDKClient client = SDKClient.create();
				// Inside the lambda, return only moves on to the next message. End-output and
				// error messages do not stop the iteration.
				client.getAgentService().runFlow(req).forEach(msg -> {
					if (msg.isEndOutput()) {
						return;
					} else if (msg.isError()) {
						logger.error("执行任务流异常: " + msg.getErrorData().getDesc());
						return;
					}
				});
			}catch (Exception e) {
				logger.error("执行任务流异常：" ,e);
				// Every failure, including ones thrown by the SDK call, reaches the caller as this
				// one business exception with a fixed message.
				throw new KDBizException(
						ResManager.loadKDString("执行任务流工具异常，请联系管理员。",
								"LLMSearchInspectItemExecutor_6", "conc-conbs"));
			}
		}
		return result.get();
	}
}
