/*
 * Applies the loaded field conversion rules to business entities in memory. Construction loads the
 * rules for the context's entity and convert key with status "C" and enable "1", then builds one
 * analyzer per rule. convert asks a rule's analyzer for header and entry field values, writes them
 * onto the entity and merges a per-entity success into the context's result. rollBack walks the
 * same path with origin values instead of target values. Nothing is saved here; the caller
 * persists the changed entities.
 */
package kd.conc.conbs.business.service.fieldconvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FieldConvertEngine {

    private final FieldConvertContext context;

    /**
     * Analyzer per rule primary key, filled once by the constructor and looked up for every rule
     * during convert and rollBack.
     */
    private final Map<Long, FieldConvertRuleAnalyzer> ruleAnalyzerMap = new HashMap<>();

    /**
     * 获取转换规则
     *
     * @param entityName 目标实体标识
     * @param convertKey 转换类型标识key
     * @return 适用字段转换规则集合
     */
    private DynamicObject[] findConvertRule(String entityName, String convertKey) {

        // Cascade entry subfields are selected with the rule, so each analyzer can read its
        // cascade rows without another query.
        String selectProperties = "id,"
                + FieldConvertConst.CONVERT_ENTITY + ","
                + FieldConvertConst.CONVERT_KEY + ","
                + FieldConvertConst.CONVERT_FIELD + ","
                + FieldConvertConst.FIELD_TYPE + ","
                + FieldConvertConst.ORIGIN_VALUE + ","
                + FieldConvertConst.TARGET_VALUE + ","
                + FieldConvertConst.CONVERT_CONDITION + ","
                + "enable," // 是否启用
                + "status," // 数据状态
                + FieldConvertConst.CASCADE_FIELD_ENTRY + ".id," //级联字段分录标识
                + FieldConvertConst.CASCADE_FIELD_ENTRY + "." + FieldConvertConst.CASCADE_FIELD + "," //级联字段
                + FieldConvertConst.CASCADE_FIELD_ENTRY + "." + FieldConvertConst.ENTRY_FIELD_TYPE + "," //级联字段的字段类型
                + FieldConvertConst.CASCADE_FIELD_ENTRY + "." + FieldConvertConst.ENTRY_TARGET_VALUE + "," //级联字段的目标值
                + FieldConvertConst.CASCADE_FIELD_ENTRY + "." + FieldConvertConst.CASCADE_CONDITION; //级联字段的转换条件

        QFilter[] filters = getConvertRuleQueryFilter(entityName, convertKey).toArray();

        return BusinessDataServiceHelper.load(FieldConvertConst.ENTITY_NAME, selectProperties, filters);
    }

    /**
     * A null list returns whatever result the context already holds, which is null before any
     * convert. Unlike the array overload, it does not record a failure.
     */
    public ConvertResult convert(List<DynamicObject> entities){
        if(entities == null){
            return this.context.getResult();
        }
        return convert(entities.toArray(new DynamicObject[0]));
    }

    /**
     * 转换字段
     * @param entities 实体数据
     * @return 是否成功
     */
    public ConvertResult convert(DynamicObject... entities) {
        if(entities == null){
            this.context.setResult(ConvertResult.fail("no data"));
            return this.context.getResult();
        }
        DynamicObject[] rules = this.context.getRules();
        // The run starts from the context's existing result, so repeated calls on one engine keep
        // adding successful keys to the same result.
        ConvertResult result = this.context.getResult();
        for (DynamicObject entity : entities) {
            for (DynamicObject rule : rules) {
                // Only the first matching rule is applied per entity; the break keeps later rules
                // from overwriting its values.
                if (isMatchRule(rule, entity)) {
                    // The private convert always reports success for the entity's key, even when
                    // no field value was collected.
                    result = ConvertResult.merge(result, convert(entity, getFieldConvertRuleAnalyzer(rule)));
                    break;
                }
            }
        }
        // Null here means no entity was processed, e.g. an empty array or no rules, and becomes a
        // "not match" failure with no keys.
        if(result == null){
            result = ConvertResult.fail("not match");
        }
        this.context.setResult(result);
        return result;
    }

    /**
     * Field names the rules write, deduplicated across analyzers. DynamicObject fields appear with
     * their _id suffix, and entry fields appear without their entry name.
     */
    public List<String> getEntityFields(){
        Set<String> properties = new HashSet<>();
        this.ruleAnalyzerMap.forEach((key,analyzer) -> properties.addAll(analyzer.getAllEntityFields()));
        return new ArrayList<>(properties);
    }

    /**
     * 逐条回滚数据
     * @param entities 实体数据
     */
    public void rollBack(List<DynamicObject> entities){
        // Unlike convert, every rule is applied to each entity, each with fresh value maps. A
        // later rule's origin value therefore overwrites an earlier one's for the same field.
        DynamicObject[] rules = this.context.getRules();
        for (DynamicObject entity : entities) {
            for (DynamicObject rule : rules) {
                Map<String, Object> headFieldValues = new HashMap<>(16);
                Map<String, List<Map<String, Object>>> entryFieldValues = new HashMap<>(4);
                collectMatchedFields(entity, getFieldConvertRuleAnalyzer(rule), headFieldValues, entryFieldValues, true);
                batchUpdateFields(entity, headFieldValues, entryFieldValues);
            }
        }
    }

    /**
     * Returns null for a rule not loaded by the constructor.
     */
    private FieldConvertRuleAnalyzer getFieldConvertRuleAnalyzer(DynamicObject rule){
        return this.ruleAnalyzerMap.get((Long)rule.getPkValue());
    }

    private ConvertResult convert(DynamicObject entity, FieldConvertRuleAnalyzer ruleAnalyzer){
        Map<String, Object> headFieldValues = new HashMap<>(16);
        Map<String, List<Map<String, Object>>> entryFieldValues = new HashMap<>(4);

        collectMatchedFields(entity, ruleAnalyzer, headFieldValues, entryFieldValues,false);
        batchUpdateFields(entity, headFieldValues, entryFieldValues);
        // The cast requires the entity's primary key to be a Long.
        return ConvertResult.success((Long)entity.getPkValue());
    }

    /**
     * 批量字段更新
     * @param entity 业务实体
     * @param headFieldValues 字段值集合
     * @param entryFieldValues 分录字段值集合
     */
    private void batchUpdateFields(DynamicObject entity, Map<String, Object> headFieldValues, Map<String, List<Map<String, Object>>> entryFieldValues){
        // Header values are set by field name; the analyzer's _id suffix makes reference fields
        // take the Long primary key.
        for (Map.Entry<String, Object> entry : headFieldValues.entrySet()) {
            entity.set(entry.getKey(), entry.getValue());
        }

        // Values are kept per row: a row gets an entry field's value only where the field's
        // condition matched that row.
        for (Map.Entry<String, List<Map<String, Object>>> entry : entryFieldValues.entrySet()) {
            DynamicObjectCollection entityEntry = entity.getDynamicObjectCollection(entry.getKey());
            if(entityEntry == null){
                continue;
            }
            List<Map<String, Object>> rowFieldValues = entry.getValue();
            for (int i = 0; i < rowFieldValues.size(); i++) {
                // Index i matches the row order used in collectMatchedFields, which adds one map
                // per row whether empty or not. Values therefore land on the row whose condition
                // produced them.
                DynamicObject entityRow = entityEntry.get(i);
                for (Map.Entry<String, Object> fieldValueEntry : rowFieldValues.get(i).entrySet()) {
                    entityRow.set(fieldValueEntry.getKey(), fieldValueEntry.getValue());
                }
            }
        }
    }

    /**
     * 匹配字段收集
     * @param entity 业务实体
     * @param ruleAnalyzer 规则解析器封装的数据
     * @param headFieldValues 表头字段值
     * @param entryFieldValues 表体字段值
     * @param isRollBack  是否回滚（回滚时转换规则主行不校验转换条件）
     */
    private void collectMatchedFields(DynamicObject entity, FieldConvertRuleAnalyzer ruleAnalyzer, Map<String, Object> headFieldValues, Map<String, List<Map<String, Object>>> entryFieldValues, boolean isRollBack) {
        //region 表头转换值收集
        Map<String, DynamicObject> headFields = ruleAnalyzer.getHeadFields();
        for (Map.Entry<String, DynamicObject> entry : headFields.entrySet()) {
            DynamicObject ruleFieldRow = entry.getValue();
            // 匹配条件
            if(!canRollBack(isRollBack, ruleFieldRow) && !ruleAnalyzer.isMatchCondition(ruleFieldRow, entity)){
                continue;
            }
            // Target values on convert and origin values on rollback, both parsed to the field's
            // type by the analyzer.
            headFieldValues.put(entry.getKey(), isRollBack ? ruleAnalyzer.getOriginValue(ruleFieldRow) : ruleAnalyzer.getRealValue(ruleFieldRow));
        }
        //endregion

        //region 表体转换值收集
        Map<String, Map<String, DynamicObject>> entryFields = ruleAnalyzer.getEntryFields();
        for (Map.Entry<String, Map<String, DynamicObject>> entry : entryFields.entrySet()) {
            String entryName = entry.getKey();
            // Entries the entity doesn't carry are skipped here and again in batchUpdateFields.
            DynamicObjectCollection entityEntry = entity.getDynamicObjectCollection(entryName);
            if(entityEntry == null){
                continue;
            }
            Map<String, DynamicObject> oneOfEntryFields = entry.getValue(); // 其中一个表体的所有字段规则
            // The list is filled in row order. Callers pass fresh maps on each call, which keeps
            // list positions equal to row indexes.
            List<Map<String, Object>> rowFieldValues = entryFieldValues.computeIfAbsent(entryName, key -> new ArrayList<>(entityEntry.size())); // 每行字段属性和新值

            for(int i = 0; i < entityEntry.size(); i++){
                Map<String, Object> oneOfEntryFieldValues = new HashMap<>(16);
                rowFieldValues.add(oneOfEntryFieldValues);
                for (Map.Entry<String, DynamicObject> entryFieldRuleMap : oneOfEntryFields.entrySet()) {
                    DynamicObject entryFieldRule = entryFieldRuleMap.getValue();
                    if (!canRollBack(isRollBack, entryFieldRule) && !ruleAnalyzer.isMatchCondition(entryFieldRule, entityEntry.get(i), entryName, i)) {
                        continue;
                    }
                    oneOfEntryFieldValues.put(entryFieldRuleMap.getKey(), isRollBack ? ruleAnalyzer.getOriginValue(entryFieldRule) : ruleAnalyzer.getRealValue(entryFieldRule));
                }
            }

        }
        //endregion
    }

    /**
     * 仅转换规则主行可直接回滚，级联字段行仍需匹配条件
     * @param isRollBack 是否回滚
     * @param ruleFieldRow 规则字段行
     * @return 是否跳过条件直接回滚
     */
    private boolean canRollBack(boolean isRollBack, DynamicObject ruleFieldRow){
        return isRollBack && FieldConvertConst.ENTITY_NAME.equals(ruleFieldRow.getDynamicObjectType().getName());
    }

    /**
     * 准备规则解析器数据：将每条规则拆分
     */
    private void prepareRuleAnalyzers(){
        for (DynamicObject rule : this.context.getRules()) {
            this.ruleAnalyzerMap.put( (Long) rule.getPkValue(), new FieldConvertRuleAnalyzer(rule));
        }
    }

    // region 私有方法

    /**
     * 匹配转换规则查询条件
     * @param entityName
     * @param convertKey
     */
    private QFilter getConvertRuleQueryFilter(String entityName, String convertKey){

        // 规则标识、实体标识、状态、是否启用
        return new QFilter(FieldConvertConst.CONVERT_ENTITY + ".number", "=", entityName)
                .and(FieldConvertConst.CONVERT_KEY, "=", convertKey)
                .and("status", "=", "C")
                .and("enable", "=", "1");
    }

    /**
     * 判断单据是否匹配当前规则
     * @param rule
     * @param entity
     * @return
     */
    private boolean isMatchRule(DynamicObject rule, DynamicObject entity){

        return true;
    }

    // endregion

    public FieldConvertEngine(FieldConvertContext context){
        this.context = context;
        // With a null context no rules are loaded and the analyzer map stays empty.
        if(this.context != null){
            // Rules must be in the context before prepareRuleAnalyzers, which iterates them. They
            // are loaded only once per engine.
            this.context.setRules(findConvertRule(context.getEntityName(), context.getConvertKey()));
            prepareRuleAnalyzers();
        }

    }
}
