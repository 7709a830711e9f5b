/*
 * Turns the JSON page-data record saved by an extraction task into maps of field values. Both
 * methods parse the same shape: a top-level "data" object that holds a "head" list of single
 * values and an "entrys" list of tables, plus a "taskid". analyzeExtractPageData keys values by
 * the source field number ("srcnumber") and returns them to the caller. updateExtractRecord keys
 * values by the extraction variable ("number"), gathers table cells into lists, and hands them
 * with the task id to ExtractRecordAnalysisService. In both methods, a table row's cells are
 * paired with field definitions by position, not by key.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.conc.conbs.business.service.extract.ExtractRecordAnalysisService;

public class IntelligentExtractHelper {

	/**
	 * 各类业务中保存了提取字段返回值，需要读取提取任务记录中保存的数据返回值，如明细表等
	 * 分析返回值，返回父表字段以及其他字段，父字段以及明细表字段值
	 * 
	 * @param pageDataJson 提取记录中“页面数据记录”字段，读取返回的基本信息
	 * @return 提取结果返回的字段值及对应的结构
	 */
	public static Map<String, Object> analyzeExtractPageData(String pageDataJson) {
		// LinkedHashMap keeps head fields ahead of the table lists in insertion order. The same
		// empty map is returned when the JSON is blank or has no "data".
		Map<String, Object> parentDataMap = new LinkedHashMap<>(8);
		if (ObjectUtils.isEmpty(pageDataJson)) {
			return parentDataMap;
		}
		Map<String, Object> pageDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(pageDataJson,
				LinkedHashMap.class);
		if (ObjectUtils.isEmpty(pageDataMap) || ObjectUtils.isEmpty(pageDataMap.get("data"))) {
			return parentDataMap;
		}

		Map<String, Object> dataMap = (Map<String, Object>) pageDataMap.get("data");
		String taskId = (String) pageDataMap.get("taskid");// 提取任务ID

		// 父表字段值
		// <字段编号, 字段值>
		List<Map<String, Object>> headMapList = (List<Map<String, Object>>) dataMap.get("head");
		if (!ObjectUtils.isEmpty(headMapList)) {
			for (Map<String, Object> headMap : headMapList) {
				String srcFieldNumber = (String) headMap.get("srcnumber");// 【字段】来源字段编号
				Object writeBackValue = headMap.get("value");// 返回的字段值
				// If two head items share a srcnumber, the later value overwrites the earlier one.
				parentDataMap.put(srcFieldNumber, writeBackValue);
			}
		}

		// 子表字段值
		// <明细表标识, 明细表记录集合<字段编号, 明细表字段值>>
		List<Map<String, Object>> entrysMapList = (List<Map<String, Object>>) dataMap.get("entrys");
		if (!ObjectUtils.isEmpty(entrysMapList)) {
			for (Map<String, Object> entrysMap : entrysMapList) {
				String srcEntryNumber = (String) entrysMap.get("srcnumber");//【单据体】来源字段编号
				List<Map<String, Object>> parentEntryMapList = new ArrayList<>(8);

				List<Map<String, Object>> srcFields = (List<Map<String, Object>>) entrysMap.get("srcfields");// 来源的明细字段(number:字段编码;name:字段名称)
				List<Map<String, Object>> fields = (List<Map<String, Object>>) entrysMap.get("fields");// 定张设置的子表字段，用于判断数据行是否合法
				List<Map<String, Object>> valueMapList = (List<Map<String, Object>>) entrysMap.get("values");// 明细表返回的值集合
				// An entry lacking any of srcfields, fields or values adds no key at all. When all
				// three are present, its key is stored even if every row is later skipped, giving
				// an empty list.
				if (!ObjectUtils.isEmpty(srcFields) && !ObjectUtils.isEmpty(valueMapList)
						&& !ObjectUtils.isEmpty(fields)) {
					for (Map<String, Object> valueMap : valueMapList) {
						// Rows whose cell count differs from the number of source field
						// definitions are dropped silently, because positional pairing would
						// otherwise misalign or run past the list.
						if (valueMap.size() != srcFields.size()) {
							continue;
						}
						// 单行值
						// <字段编号, 字段值>
						int i = 0;
						Map<String, Object> parentEntryMap = new HashMap<>(valueMap.size());
						for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
							Object value = entry.getValue();
							// The i-th cell in the row map's iteration order is given the i-th
							// srcfields number. The result is therefore correct only if the row
							// map keeps the source column order.
							String srcEntryFieldNumber = (String) srcFields.get(i++).get("number");
							parentEntryMap.put(srcEntryFieldNumber, value);
						}
						parentEntryMapList.add(parentEntryMap);
					}
					parentDataMap.put(srcEntryNumber, parentEntryMapList);
				}
			}
		}
		return parentDataMap;
	}
	
	/**
	 * 根据提取结果，更新单据的提取记录数据
	 * @param billId 单据id
	 * @param entityName 单据实体
	 * @param pageDataJson 提取返回的数据
	 */
	public static void updateExtractRecord(long billId,String entityName,String pageDataJson) {
		if (ObjectUtils.isEmpty(pageDataJson)) {
			return;
		}
		Map<String, Object> pageDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(pageDataJson,
				LinkedHashMap.class);
		if (ObjectUtils.isEmpty(pageDataMap) || ObjectUtils.isEmpty(pageDataMap.get("data"))) {
			return;
		}

		Map<String, Object> dataMap = (Map<String, Object>) pageDataMap.get("data");
		String taskId = (String) pageDataMap.get("taskid");// 提取任务ID
		
		// Holds variable number to value: a single value for head items and a growing list for
		// table cells. This map is the whole payload written back to the record.
		Map<String, Object> vardata4BackValueMap = new LinkedHashMap<>(32);//回写值缓存

		// 父表字段值
		// <字段编号, 字段值>
		List<Map<String, Object>> headMapList = (List<Map<String, Object>>) dataMap.get("head");
		if (!ObjectUtils.isEmpty(headMapList)) {
			for (Map<String, Object> headMap : headMapList) {
				Object writeBackValue = headMap.get("value");// 返回的字段值
				String vardataNumber = (String) headMap.get("number");//智能抽取中变量填入的值
				vardata4BackValueMap.put(vardataNumber, writeBackValue);
			}
		}

		// 子表字段值
		// <字段编号, 字段值集合>
		List<Map<String, Object>> entrysMapList = (List<Map<String, Object>>) dataMap.get("entrys");
		if (!ObjectUtils.isEmpty(entrysMapList)) {
			for (Map<String, Object> entrysMap : entrysMapList) {

				List<Map<String, Object>> srcFields = (List<Map<String, Object>>) entrysMap.get("srcfields");// 来源的明细字段(number:字段编码;name:字段名称)
				List<Map<String, Object>> fields = (List<Map<String, Object>>) entrysMap.get("fields");// 定张设置的子表字段，用于判断数据行是否合法
				List<Map<String, Object>> valueMapList = (List<Map<String, Object>>) entrysMap.get("values");// 明细表返回的值集合
				if (!ObjectUtils.isEmpty(srcFields) && !ObjectUtils.isEmpty(valueMapList) && !ObjectUtils.isEmpty(fields)) {
					for (Map<String, Object> valueMap : valueMapList) {
						// 明细表字段值按行收集
						
						if (valueMap.size() != fields.size()) {
							continue;
						}
						// 单行值
						// <字段编号, 字段值>
						int i = 0;
						for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
							Object value = entry.getValue();
							// Cells are pooled by variable across all rows and all tables. For
							// example, fields [a,b] with rows {x:1,y:2} and {x:3,y:4} give a→[1,3]
							// and b→[2,4].
							String vardataNumber = (String) fields.get(i++).get("number");//智能抽取变量
							//相同字段标识多个返回值存为数组
							List<Object> backFillValues = (List<Object>) vardata4BackValueMap.getOrDefault(vardataNumber,
									new ArrayList<>(8));
							backFillValues.add(value);
							vardata4BackValueMap.put(vardataNumber, backFillValues);
						}						
					}
				}
			}
		}
		//更新提取的返回结果
		ExtractRecordAnalysisService analysisService = new ExtractRecordAnalysisService(billId, entityName);
		// The service is built for this bill and entity, and receives the task id from the same
		// JSON, so values are written to that task's extraction record.
		analysisService.writeBackExtractRecord(taskId, vardata4BackValueMap);
	}

}
