/*
 * Reads the contract AI service settings from the mscon_configinfo record with id 0, which holds
 * JSON in its appparam_tag and cusparam_tag fields. Each public method reloads that record on
 * every call, so nothing is cached between calls. getDefineParameter, getExtractParams and
 * getInspectParams parse appparam_tag as a JSON object, while getCustomParameter parses
 * cusparam_tag as a list of name/value maps.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ParamSettingsInfoHelper {

	private static final Log logger = LogFactory.getLog(ParamSettingsInfoHelper.class);

	// 获取参数配置信息
	private static DynamicObject getInfo() {
		// Loads the settings record with id 0. Callers treat a null result as "no settings" and
		// return null or an empty map.
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "=", 0) };
		return BusinessDataServiceHelper.loadSingle("mscon_configinfo", qFilters);
	}

	/*
	 * 获取合同AI服务接入配置的自定义参数
	 */
	public static Object getDefineParameter(String parameterKey) {
		// Returns the value stored under parameterKey in the appparam_tag object. It returns null
		// when the record, the field or the key is absent.
		DynamicObject info = getInfo();
		if (info != null) {
			String appparam_tag = info.getString("appparam_tag");
			if (StringUtils.isNotEmpty(appparam_tag)) {
				Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(appparam_tag, Map.class);
				return params.get(parameterKey);
			}
		}
		return null;
	}

	/*
	 * 获取合同AI服务参数配置的自定义参数
	 */
	public static Object getCustomParameter(String parameterKey) {
		// Scans the list in order and returns the parmvalue of the first entry whose parmname
		// equals parameterKey. parameterKey must be non-null because equals is called on it.
		DynamicObject info = getInfo();
		if (info != null) {
			String cusparam_tag = info.getString("cusparam_tag");
			if (StringUtils.isNotEmpty(cusparam_tag)) {
				List<Map<String, Object>> params = SerializationUtils.fromJsonString(cusparam_tag, List.class);
				for (Map<String, Object> param : params) {
					String parmname = (String) param.get("parmname");
					if (parameterKey.equals(parmname)) {
						return param.get("parmvalue");
					}
				}
			}
		}
		return null;
	}

	/*
	 * 获取合同AI服务参数配置的提取AI参数配置
	 */
	public static Map<String, Object> getExtractParams() {
		// Copies a fixed set of keys. A key missing from the JSON is still put into the map with a
		// null value. If there is no record or no JSON, the map is empty.
		Map<String, Object> map = new HashMap<>();
		DynamicObject param = getInfo();
		if (param != null) {
			String appparam_tag = param.getString("appparam_tag");
			if (StringUtils.isNotEmpty(appparam_tag)) {
				logger.info("参数配置_tag：" + appparam_tag);
				Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(appparam_tag, Map.class);
				if (params != null) {
					map.put("extrshardingwc", params.get("extrshardingwc"));
					map.put("extractsearchprompt", params.get("extractsearchprompt"));
					map.put("extractprompt", params.get("extractprompt"));
					map.put("confidence", params.get("confidence"));
					map.put("propertychange", params.get("propertychange"));
				}
			}
		}
		logger.info("提取参数配置：" + SerializationUtils.toJsonString(map));
		return map;
	}

	/*
	 * 获取合同AI服务参数配置的审查AI参数配置
	 */
	public static Map<String, Object> getInspectParams() {
		DynamicObject param = getInfo();
		Map<String, Object> map = new HashMap<>();
		if (param != null) {
			String appparam_tag = param.getString("appparam_tag");
			if (StringUtils.isNotEmpty(appparam_tag)) {
				logger.info("参数配置_tag：" + appparam_tag);
				Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(appparam_tag, Map.class);
				if (params != null) {
					map.put("gensearchruleprompt", params.get("gensearchruleprompt"));
					map.put("inspectsearchprompt", params.get("inspectsearchprompt"));
					map.put("inspectprompt", params.get("inspectprompt"));
					map.put("examshardingwc", params.get("examshardingwc"));
					// The JSON key inspectsearchmethod is exposed under the map key searchmethod.
					map.put("searchmethod", params.get("inspectsearchmethod"));
					map.put("toolprompt", params.get("toolprompt"));
					map.put("childchunksize", params.get("childchunksize"));
					map.put("embeddingnumber", params.get("embeddingnumber"));
				}
			}
		}
		logger.info("审查参数配置：" + SerializationUtils.toJsonString(map));
		return map;
	}

	public static String getEmbeddingNumber() {
		Map<String, Object> inspectParams = getInspectParams();
		// Prefixes the configured embeddingnumber with "aikm_", so a value of 3 gives "aikm_3".
		// The key must be present, because toString is called on it.
		return "aikm_" + inspectParams.get("embeddingnumber").toString();
	}

}
