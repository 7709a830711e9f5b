/*
 * Indexes one conversion rule by the entity fields it writes and turns its stored strings into
 * typed values. The constructor sorts the main rule row and each cascade entry row into header
 * fields or per-entry fields, keyed by field name. The engine then reads these maps, asks
 * isMatchCondition whether a row applies, and gets target or origin values through getRealValue.
 */
package kd.conc.conbs.business.service.fieldconvert;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class FieldConvertRuleAnalyzer {

    /**
     * Maps each header field name to the rule or cascade row that sets it; reference fields are
     * keyed with an _id suffix.
     */
    private final Map<String, DynamicObject> headFields = new HashMap<>(16);
    /**
     * Maps each entry name to that entry's field names and their rule rows.
     */
    private final Map<String, Map<String, DynamicObject>> entryFields = new HashMap<>(16);

    /**
     * 初始化一行规则
     * @param rule 规则行
     */
    private void init(DynamicObject rule){
        // The main row is indexed first, so a cascade row naming the same field replaces it in the
        // map.
        analyzeField(rule);
        DynamicObjectCollection fieldEntry = rule.getDynamicObjectCollection(FieldConvertConst.CASCADE_FIELD_ENTRY); // 级联字段
        if(fieldEntry == null){
            return;
        }
        for (DynamicObject row : fieldEntry){
            analyzeField(row);
        }
    }

    /**
     * 字段解析：构建能处理的表头和表体数据
     * @param entity 规则行/级联字段行
     */
    private void analyzeField(DynamicObject entity){
        // Main rule rows keep the field name in convertfield and cascade rows keep it in
        // cascadefield; the row's type name decides which is read.
        String fieldKey = FieldConvertConst.ENTITY_NAME.equals(entity.getDynamicObjectType().getName()) ? FieldConvertConst.CONVERT_FIELD : FieldConvertConst.CASCADE_FIELD;
        String cascadeField = entity.getString(fieldKey);
        // A name without a dot, like "amount", is a header field, and "items.qty" is field qty of
        // entry items. Names with more than one dot are not indexed.
        String[] splitBlock = cascadeField.split("[.]");
        if(splitBlock.length == 1){
            buildAnalyzeData(this.headFields, splitBlock[0], entity);
        }
        else if (splitBlock.length == 2){
            buildAnalyzeData(this.entryFields.computeIfAbsent(splitBlock[0], k -> new HashMap<>(16)), splitBlock[1], entity);
        }
    }

    /**
     * 构建分析后的数据，依赖 fieldtype 和 convertfield 均在规则和级联字段里，故在里面进行赋值
     * @param analyzeData 分析好的数据：headFields或entryFields中的一个表体
     * @param field 字段
     * @param entity 规则/级联字段行
     */
    private void buildAnalyzeData(Map<String, DynamicObject> analyzeData, String field, DynamicObject entity){
        String fieldTypeKey = FieldConvertConst.ENTITY_NAME.equals(entity.getDynamicObjectType().getName()) ? FieldConvertConst.FIELD_TYPE : FieldConvertConst.ENTRY_FIELD_TYPE;
        String fieldType = entity.getString(fieldTypeKey);
        if("DynamicObject".equals(fieldType)){
            // Reference fields are addressed through their id property, so the value set can be
            // the Long key returned by getRealValue.
            field = field + "_id";
        }
        analyzeData.put(field, entity);
    }

    /**
     * 按字段类型获取真实值
     * @param fieldType 字段类型
     * @param value 字段值
     * @return 真实值
     */
    public Object getRealValue(String fieldType, String value){
        // Unlisted types yield null, and a null type throws NullPointerException from the string
        // switch.
        switch (fieldType){
            case "String":
            case "enum":
                return value;
            case "DynamicObject":
                // "1001" becomes 1001L, and under number "12.50" becomes BigDecimal 12.50;
                // malformed text throws NumberFormatException.
                return Long.parseLong(value);
            case "number":
                return new BigDecimal(value);
            case "Date":
                // now() gives the time of the call; any other text must match the yyyy-MM-dd
                // HH:mm:ss pattern.
                if("now()".equals(value)){
                    return new Date();
                }
                try {
                    return dateFormat.parse(value);
                } catch (ParseException e) {
                    // A parse failure becomes a business exception that names the value.
                    throw new KDBizException(String.format(ResManager.loadKDString("日期字段解析失败：%s。", "FieldConvertRuleAnalyzer_0", "conc-conbs"), value));
                }
        }
        return null;
    }

    /**
     * Picks the field type and target value keys by row type, so main and cascade rows resolve the
     * same way.
     */
    public Object getRealValue(DynamicObject ruleRow){
        String fieldTypeKey, targetValueKey;
        if(FieldConvertConst.ENTITY_NAME.equals(ruleRow.getDynamicObjectType().getName())){
            fieldTypeKey = FieldConvertConst.FIELD_TYPE;
            targetValueKey = FieldConvertConst.TARGET_VALUE;
        }
        else {
            fieldTypeKey = FieldConvertConst.ENTRY_FIELD_TYPE;
            targetValueKey = FieldConvertConst.ENTRY_TARGET_VALUE;
        }
        return getRealValue(ruleRow.getString(fieldTypeKey), ruleRow.getString(targetValueKey));
    }

    /**
     * Always reads fieldtype and originvalue, the main rule row's keys, whatever row it is given.
     */
    public Object getOriginValue(DynamicObject rule){
        return getRealValue(rule.getString(FieldConvertConst.FIELD_TYPE), rule.getString(FieldConvertConst.ORIGIN_VALUE));
    }

    public Map<String, DynamicObject> getHeadFields() {
        return headFields;
    }

    public Map<String, Map<String, DynamicObject>> getEntryFields() {
        return entryFields;
    }

    public boolean isMatchCondition(String condition, DynamicObject entity){
        // TODO 条件解析
        return true;
    }

    /**
     * A null rule never matches; otherwise the condition key is chosen by row type, as in
     * getRealValue.
     */
    public boolean isMatchCondition(DynamicObject rule, DynamicObject entity){
        if(rule == null){
            return false;
        }
        String conditionKey;
        if(FieldConvertConst.ENTITY_NAME.equals(rule.getDynamicObjectType().getName())){
            conditionKey = FieldConvertConst.CONVERT_CONDITION;
        }
        else {
            conditionKey = FieldConvertConst.CASCADE_CONDITION;
        }
        return isMatchCondition(rule.getString(conditionKey), entity);
    }

    public boolean isMatchCondition(String condition, DynamicObject entity, String entryName, int rowIndex){
        // TODO 条件解析
        return true;
    }

    public boolean isMatchCondition(DynamicObject rule, DynamicObject entity, String entryName, int rowIndex){
        if(rule == null){
            return false;
        }
        String conditionKey;
        if(FieldConvertConst.ENTITY_NAME.equals(rule.getDynamicObjectType().getName())){
            conditionKey = FieldConvertConst.CONVERT_CONDITION;
        }
        else {
            conditionKey = FieldConvertConst.CASCADE_CONDITION;
        }
        return isMatchCondition(rule.getString(conditionKey), entity, entryName, rowIndex);
    }

    public FieldConvertRuleAnalyzer(DynamicObject rule){
        init(rule);
    }

    /**
     * Lists header and entry field names, including any _id suffix but not entry names. A name
     * used in two entries appears twice.
     */
    public List<String> getAllEntityFields() {
        List<String> entityFields = new ArrayList<>(this.headFields.keySet());
        for (Map.Entry<String, Map<String, DynamicObject>> entry : this.entryFields.entrySet()) {
            entityFields.addAll(entry.getValue().keySet());
        }
        return entityFields;
    }

    /**
     * Each analyzer has its own formatter, used by getRealValue for Date values.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
