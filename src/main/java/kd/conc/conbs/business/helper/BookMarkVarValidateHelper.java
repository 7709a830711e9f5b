/*
 * Resolves contract-template bookmarks into the variables they stand for, and then into the
 * business-entity fields mapped to those variables. getMarkBookBizFieldMapping drives the flow. It
 * calls getMarkBookKeyPointMapping to turn bookmark numbers into variable info maps (number, name,
 * must), and that method consults queryModelContractTextVar for the required flag of text
 * bookmarks. It also calls getKeyPointBizFieldMapping, which reads an entity's enabled mapping
 * into maps from variable number to field. Text bookmarks yield a single map and table bookmarks a
 * list, and the result keeps that shape; all methods are static and hold no state between calls.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class BookMarkVarValidateHelper {

    /**
     * 获取多个标记与业务数据字段的映射关系Map
     *
     * @param bookMarkNumbers
     * @param entityId
     * @return
     */
    public static Map<String, Object> getMarkBookBizFieldMapping(List<String> bookMarkNumbers, String entityId, Object modelContractId) {
        // Values are a field map for a text bookmark or a list of field maps for a table bookmark;
        // null marks a bookmark whose variable has no mapping entry at all.
        Map<String, Object> markBook_BizFieldMapping = new HashMap<>();

        /* 获取<标签-关键点列表>映射 */
        Map<String, Object> markBook_keyPointMapping = getMarkBookKeyPointMapping(bookMarkNumbers, modelContractId);

        /* 获取<关键点-业务数据字段>映射 */
        Map<String, Map<String, String>> keyPoint_bizFieldMapping = getKeyPointBizFieldMapping(entityId);

        /* 整理 */
        for (Map.Entry<String, Object> markBook_KeyPoint : markBook_keyPointMapping.entrySet()) {
            String markBook = markBook_KeyPoint.getKey();
            Object keyPoint = markBook_KeyPoint.getValue();

            // For a text bookmark, a variable with a mapping entry but an empty field is left out
            // of the result entirely. A variable absent from the mapping is kept with a null
            // value, so the two cases produce different results.
            if (keyPoint instanceof Map) {
                Map<String, String> keyPointInfo = (Map<String, String>) keyPoint;
                Map<String, String> bizField = keyPoint_bizFieldMapping.get(keyPointInfo.get("number"));
                if (bizField != null) {
                    String field = bizField.get("field");
                    if (StringUtils.isNotEmpty(field)) {
                        markBook_BizFieldMapping.put(markBook, bizField);
                    }
                } else {
                    /* 没有映射设置 */
                    markBook_BizFieldMapping.put(markBook, null);
                }

            } else if (keyPoint instanceof List) {
                List<Map<String, String>> keyPoints = (List<Map<String, String>>) keyPoint;

                List<Map<String, String>> bizFields = new ArrayList<>();

                // Each variable of a table bookmark adds its field map, or null when it is
                // unmapped. Variables whose mapping has an empty field add nothing, so the list
                // can be shorter than the bookmark's variable list.
                for (Map<String, String> point : keyPoints) {
                    Map<String, String> bizField = keyPoint_bizFieldMapping.get(point.get("number"));
                    if (bizField != null) {
                        String field = bizField.get("field");
                        if (StringUtils.isNotEmpty(field)) {
                            bizFields.add(bizField);
                        }
                    } else {
                        /* 没有映射设置 */
                        bizFields.add(null);
                    }
                }

                // A table bookmark with no variables, or whose variables all have empty fields,
                // gets no entry.
                if (bizFields.size() > 0) {
                    markBook_BizFieldMapping.put(markBook, bizFields);
                }
            }
        }

        return markBook_BizFieldMapping;
    }


    /**
     * 获取模板下的文本标签的必录设置
     *
     * @param modelContractId 模板ID
     * @return key=文本标签，value=是否必录
     */
    public static Map<String, Boolean> queryModelContractTextVar(Object modelContractId) {
        Map<String, Boolean> textBookmarkMap = new HashMap<>(0);

        // A null or zero template id means there are no template settings, so an empty map is
        // returned. A non-numeric id makes Long.parseLong throw NumberFormatException.
        if (modelContractId == null || Long.parseLong(modelContractId.toString()) == 0L) {
            return textBookmarkMap;
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("mscon_modelcontract_var", "modelcontract,setting_tag", new QFilter[]{new QFilter("modelcontract", "=", modelContractId)});
        if (dynamicObject == null) {
            return textBookmarkMap;
        }
        String setting = dynamicObject.getString("setting_tag");
        // setting_tag holds a JSON object whose var_text array lists entries with markNumber and
        // markIsMust; a missing object or array leaves the map empty.
        JSONObject jsonObject = JSONObject.parseObject(setting);
        if (jsonObject != null) {
            JSONArray textBookmarkArray = jsonObject.getJSONArray("var_text");
            if (textBookmarkArray != null) {
                // markIsMust is read with Boolean.parseBoolean, so anything other than a
                // case-insensitive "true" becomes false. Two entries with the same markNumber make
                // Collectors.toMap throw IllegalStateException.
                textBookmarkMap = textBookmarkArray.stream().map(o -> (JSONObject) o)
                        .collect(Collectors.toList()).stream()
                        .collect(Collectors.toMap(item -> item.getString("markNumber"), item -> Boolean.parseBoolean(item.getString("markIsMust"))));
            }
        }
        return textBookmarkMap;

    }

    /**
     * 获取多个标记与变量的映射关系Map
     * text变量类型：<文本标签-映射的变量>
     * table变量类型：<表格标签-映射的变量列表>
     *
     * @param bookMarkNumbers
     * @return
     */
    public static Map<String, Object> getMarkBookKeyPointMapping(List<String> bookMarkNumbers, Object modelContractId) {

        Map<String, Object> markBook_KeyPointMapping = new HashMap<>();
        // 按前缀区分文本标签与表格标签
        Set<String> tableMarkBookSet = new HashSet<>();
        Map<String, String> headMarkBookMap = new HashMap<>();
        // Only the var_text_ and var_table_ prefixes are recognised; other bookmarks are dropped
        // and never appear in the result. For a text bookmark the variable number is the text
        // after the last underscore, so var_text_contract_amount gives amount.
        for (String bookmark : bookMarkNumbers) {
            if (bookmark.startsWith("var_text_")) {
                String keyPoint = bookmark.substring(bookmark.lastIndexOf('_') + 1);
                headMarkBookMap.put(bookmark, keyPoint);
            } else if (bookmark.startsWith("var_table_")) {
                tableMarkBookSet.add(bookmark);
            }

        }
        if (headMarkBookMap.size() > 0) {
            // All text-bookmark variables are fetched in one query by number; the values of
            // headMarkBookMap can repeat when several bookmarks end in the same number.
            DynamicObject[] varHeadDatas = BusinessDataServiceHelper.load("mscon_vardata", "number,name,vartype", new QFilter[]{new QFilter("number", "in", headMarkBookMap.values())});
            if (varHeadDatas != null && varHeadDatas.length > 0) {

                // The template's required flags are keyed by the full bookmark number, not by the
                // variable number.
                Map<String, Boolean> textBookmarkMap = queryModelContractTextVar(modelContractId);

                for (Map.Entry<String, String> bookMarkPoint : headMarkBookMap.entrySet()) {
                    String bookMark = bookMarkPoint.getKey();
                    String keyPoint = bookMarkPoint.getValue();

                    // Each bookmark's variable is matched linearly against the loaded rows. The
                    // first row with an equal number wins, and a bookmark with no matching row
                    // gets no entry.
                    for (DynamicObject varData : varHeadDatas) {
                        String keyPointNumber = varData.getString("number");

                        if (keyPointNumber.equals(keyPoint)) {
                            Map<String, String> keyPointInfo = new HashMap<>();
                            keyPointInfo.put("number", keyPointNumber);
                            keyPointInfo.put("name", varData.getLocaleString("name").getLocaleValue());

                            if (textBookmarkMap != null && !textBookmarkMap.isEmpty()) {
                                Boolean flag = textBookmarkMap.get(bookMark);
                                // must is always the string "true" or "false"; a bookmark missing
                                // from the template settings defaults to "false".
                                keyPointInfo.put("must", flag != null ? String.valueOf(flag) : "false");
                            } else {
                                keyPointInfo.put("must", "false");
                            }

                            markBook_KeyPointMapping.put(bookMark, keyPointInfo);
                            break;
                        }
                    }

                }
            }
        }

        if (tableMarkBookSet.size() > 0) {
            // Table bookmarks are looked up in mscon_markrecord by markbook; each record's
            // settings_tag is a JSON list of per-variable overrides keyed by id.
            DynamicObject[] markRecords = BusinessDataServiceHelper.load("mscon_markrecord", "markbook,marktype,markdetail,settings_tag", new QFilter[]{new QFilter("markbook", "in", tableMarkBookSet)});

            for (DynamicObject markRecord : markRecords) {
                String markbook = markRecord.getString("markbook");
                String marktype = markRecord.getString("marktype");

                String settings = markRecord.getString("settings_tag");
                Map<String, String> varText = new HashMap<>();
                if (StringUtils.isNotEmpty(settings)) {
                    // varText holds two keys per variable: its id mapped to displayName, and id +
                    // "_must" mapped to "false", so names and required flags share one map.
                    List<Map<String, String>> settingMap = (List<Map<String, String>>) SerializationUtils.fromJsonString(settings, List.class);
                    if (settingMap != null) {
                        for (Map<String, String> varSetting : settingMap) {
                            String text = varSetting.get("displayName");
                            String id = varSetting.get("id");
                            varText.put(id, text);
                            varText.put(id + "_must", String.valueOf(false));
                        }
                    }

                }

                DynamicObjectCollection markDetails = markRecord.getDynamicObjectCollection("markdetail");

                if (markDetails != null) {
                    List<Map<String, String>> list = new ArrayList<>();

                    // Each detail row's fbasedataid references a variable; its number identifies
                    // the variable, and its primary key looks up the override in varText.
                    for (DynamicObject keyPoint : markDetails) {
                        DynamicObject fbasedataid = keyPoint.getDynamicObject("fbasedataid");
                        Map<String, String> keyPointInfo = new HashMap<>();
                        String number = fbasedataid.getString("number");
                        keyPointInfo.put("number", number);

                        String id = fbasedataid.getPkValue().toString();
                        String text = varText.get(id);
                        // A non-empty displayName from the settings replaces the variable's
                        // localized name.
                        if (StringUtils.isNotEmpty(text)) {
                            keyPointInfo.put("name", text);
                        } else {
                            keyPointInfo.put("name", fbasedataid.getLocaleString("name").getLocaleValue());
                        }
                        // must is "false" for variables listed in settings_tag and null for those
                        // that are not listed.
                        String must = varText.get(id + "_must");
                        keyPointInfo.put("must", must);
                        list.add(keyPointInfo);
                    }

                    // If several records share a markbook, the one processed last replaces the
                    // earlier ones.
                    markBook_KeyPointMapping.put(markbook, list);
                }

            }
        }

        return markBook_KeyPointMapping;
    }

    /**
     * 获取<关键点-业务数据字段>的映射关系Map
     *
     * @param entityId
     * @return
     */
    public static Map<String, Map<String, String>> getKeyPointBizFieldMapping(String entityId) {
        Map<String, Map<String, String>> keyPoint_BizFieldMap = new HashMap<>();

        QFilter entityFilter = new QFilter("entity.number", "=", entityId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject bizMapping = BusinessDataServiceHelper.loadSingle(
                "mscon_bizmapping", new QFilter[]{entityFilter, enableFilter}
        );
        if (bizMapping != null) {
            DynamicObjectCollection entrys = bizMapping.getDynamicObjectCollection("entryentity");
            // Each entry links a variable (vardata) to a business field number and an optional
            // settings string; entries without a variable are skipped.
            for (DynamicObject entry : entrys) {
                DynamicObject vardata = entry.getDynamicObject("vardata");
                String bizFieldNumber = entry.getString("bizfieldnumber");
                String settings = entry.getString("settings_tag");
                if (vardata != null) {
                    Map<String, String> bizField = new HashMap<>();
                    String varNumber = vardata.getString("number");
                    // An entry with an empty field number still stores an empty map, which
                    // getMarkBookBizFieldMapping treats as present but skips. Settings are kept
                    // only alongside a field.
                    if (StringUtils.isNotEmpty(bizFieldNumber)) {
                        bizField.put("field", bizFieldNumber);
                        if (StringUtils.isNotEmpty(settings)) {
                            bizField.put("settings", settings);
                        }
                    }
                    // Entries with the same variable number overwrite each other, so the last
                    // entry wins.
                    keyPoint_BizFieldMap.put(varNumber, bizField);
                }
            }
        }

        return keyPoint_BizFieldMap;
    }
}
