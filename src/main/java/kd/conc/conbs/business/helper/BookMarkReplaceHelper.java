/*
 * Turns bill field settings into text for bookmark replacement, reading values through
 * DynamicObjectHelper. The single-map format returns one head value, or an empty string when the
 * setting, its field key or the value is missing or empty. The list format builds a table through
 * getEntryTable. It splits the settings into head fields and per-entry fields by each property's
 * parent type and collects each field's values as a column. It then lays the columns out as rows
 * numbered from 1.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.util.StringUtils;

public class BookMarkReplaceHelper {
	public static Object format(Map<String, String> bizFieldInfo,DynamicObject bill) {
		if (bizFieldInfo == null) return "";
		String bizField = bizFieldInfo.get("field");
		if (StringUtils.isEmpty(bizField)) return "";
		Object value4Head = DynamicObjectHelper.getValue4Head(bill, bizFieldInfo,Boolean.TRUE);
		// The value is cast to String. A null or empty string becomes "", and any other string is
		// returned as it is.
		if (value4Head == null || (value4Head != null && StringUtils.isEmpty((String) value4Head))) value4Head = "";
		return value4Head;
	}

	public static List<String[]> format(List<Map<String, String>> billFieldsInfo, DynamicObject bill) {
		// A null or empty settings list gives null instead of a table.
		if (billFieldsInfo == null || billFieldsInfo.size() == 0) return null;
		if (billFieldsInfo != null && billFieldsInfo.size() > 0) {
			return getEntryTable(bill, billFieldsInfo);
		}
		return null;
	}

	/**
	 * 取分录表格取值
	 */
	private static List<String[]> getEntryTable(DynamicObject bill, List<Map<String, String>> entryFieldsInfo) {
		if (bill == null || entryFieldsInfo == null || entryFieldsInfo.size() == 0) return null;
		BillEntityType entityType = (BillEntityType) bill.getDataEntityType();
		//分录标识 -> 该分录下的字段信息
		Map<String,List<Map<String, String>>> entryFieldMap = new HashMap<>();
		//单据头字段信息
		List<Map<String, String>> headFields = new ArrayList<>();
		for (Map<String, String> entryFieldInfo : entryFieldsInfo) {
			if(entryFieldInfo == null){
				headFields.add(entryFieldInfo);
				continue;
			}
			String entryField = entryFieldInfo.get("field");
			if(entryField == null){
				continue;
			}
			// For a dotted key, only the text before the first dot is looked up as a property.
			String field = null;
			if(StringUtils.isNotEmpty(entryField) && entryField.contains(".")){
				//bill_goodsline.goodsline_tag2,bill_freightinfo.pleased_delivery_date
				String[] split = entryField.split("\\.");
				field = split[0];
			}else{
				field = entryField;
			}
			if(StringUtils.isEmpty(field)){
				headFields.add(entryFieldInfo);
				continue;
			}
			// A key whose property cannot be found is not grouped, so its column later comes out
			// as spaces.
			IDataEntityProperty property = entityType.findProperty(field);
			if (property == null)
				continue;
			IDataEntityType parent = property.getParent();
			// Properties owned directly by the bill type are head fields; the rest are grouped
			// under the name of their entry.
			if (parent instanceof BillEntityType) {
				headFields.add(entryFieldInfo);
			} else {
				List<Map<String, String>> fields = entryFieldMap.computeIfAbsent(parent.getName(), list-> new ArrayList<>());
				fields.add(entryFieldInfo);
			}
		}

		Map<String, List<Object>> fieldColumnValue = new HashMap<>();
		// maxRow is the table height. It becomes 1 once any head field has a key and is raised to
		// the length of the longest entry column.
		int maxRow = 0;
		for (Map<String, String> fieldInfo : headFields) {
			if(fieldInfo == null)
				continue;
			String field = fieldInfo.get("field");
			if(StringUtils.isNotEmpty(field)){
				// A head value becomes a one-element column, so it appears only in the first table
				// row.
				fieldColumnValue.put(field, Collections.singletonList(DynamicObjectHelper.getValue4Head(bill, fieldInfo,Boolean.TRUE)));
				maxRow = 1;
			}else{
				fieldColumnValue.put(field, Collections.singletonList(" "));
			}
		}
		for (Map.Entry<String, List<Map<String, String>>> entryFieldInfo : entryFieldMap.entrySet()) {
			String entryKey = entryFieldInfo.getKey();
			List<Map<String, String>> fields = entryFieldInfo.getValue();
			List<Object[]> value4Entry = DynamicObjectHelper.getValue4Entry(bill, entryKey, fields, Boolean.TRUE);
			// Cell i of each row from getValue4Entry belongs to the i-th field setting of this
			// entry, matching the order of the fields passed in.
			for (int i = 0; i < fields.size(); i++) {
				Map<String, String> fieldInfo = fields.get(i);
				if(fieldInfo == null || value4Entry == null)
					continue;
				String field = fieldInfo.get("field");
				List<Object> columnValues = new ArrayList<>(value4Entry.size());
				for (Object[] row : value4Entry) {
					//取该字段在分录各行中的值
					columnValues.add(row[i]);
				}
				// Columns are keyed by the field string, so two settings with the same key share
				// one column.
				fieldColumnValue.put(field, columnValues);
				if (maxRow < columnValues.size()) {
					maxRow = columnValues.size();
				}
			}
		}
		// Each row has a leading row number plus one cell per setting. A head field and an entry
		// field with 3 rows give 3 rows of 3 cells; the head value fills only row 1, and rows 2
		// and 3 get a single space there.
		List<String[]> value4Entry = new ArrayList<>(maxRow);
		for (int i = 0; i < maxRow; i++) {
			String[] row = new String[entryFieldsInfo.size()+1];
			row[0] = String.valueOf(i+1);
			for (int j = 0; j < entryFieldsInfo.size(); j++) {
				Map<String, String> entryFieldInfo = entryFieldsInfo.get(j);
				if(entryFieldInfo != null){
					String entryField = entryFieldInfo.get("field");
					List<Object> columnValues = fieldColumnValue.get(entryField);
					Object value = null;
					if (columnValues != null && i < columnValues.size()) {
						value = columnValues.get(i);
					}
					// Null values, empty text and missing cells are written as a single space, not
					// as an empty string.
					row[j+1] = value != null ? (StringUtils.isNotEmpty(value.toString())? value.toString():" ") :" ";
				}else{
					row[j+1] = " ";
				}
			}
			value4Entry.add(row);
		}
		return value4Entry;
	}


}
