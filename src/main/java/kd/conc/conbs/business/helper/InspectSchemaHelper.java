/*
 * Chooses the inspect scheme that applies to a bill and turns a stored inspect item back into its
 * typed class. match loads the bill once and reads enabled schemes for the bill's entity from the
 * cache. It orders them newest first and asks a ConditionEvaluator for the first whose enable
 * condition the bill meets. hasLLMItem loads one scheme and scans its examine entry for an item
 * whose tool is A. fromJsonString parses the text into a map, resolves tool and level by hand, and
 * lets the serializer fill the matching InspectItem subclass from the remaining keys.
 */
package kd.conc.conbs.business.helper;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.service.ConditionEvaluator;
import kd.conc.conbs.common.consts.AiExamineSchemeConst;
import kd.conc.conbs.common.pojo.inspect.InspectTool;
import kd.conc.conbs.common.pojo.inspect.WarningLevel;
import kd.conc.conbs.common.pojo.inspect.item.ClauseInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.CustomInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SensitiveInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SubjectInspectItem;

/**
 * 审查方案帮助类：匹配审查方案、读取审查项
 */
public class InspectSchemaHelper {

    /**
     * Written to only when fromJsonString meets a tool value that matches no InspectTool constant.
     */
    private static final Log logger = LogFactory.getLog(InspectSchemaHelper.class);

    /**
     * 匹配单据的审查方案
     * Only enabled schemes with status C for the bill's entity are candidates, the most recently
     * modified first; the first whose enable condition the bill meets wins.
     *
     * @param entityNumber 单据实体
     * @param billPk       单据主键
     * @return 审查方案id，未匹配到时为null
     */
    public static Object match(String entityNumber, Object billPk) {
        // Missing input returns null before any load, the same result as finding no scheme.
        if (StringUtils.isEmpty(entityNumber) || billPk == null) {
            return null;
        }
        // The bill is loaded once and the same object is checked against every candidate's
        // condition; a bill that cannot be loaded ends the match with null.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, entityNumber);
        if (bill == null) {
            return null;
        }
        // All three conditions must hold; toArray hands them to the cache load as separate filters
        // applied together.
        QFilter filter = new QFilter(AiExamineSchemeConst.ENTITY + ".id", "=", entityNumber)
                .and("enable", "=", "1")
                .and(new QFilter("status", "=", "C"));
        // The cache returns schemes keyed by primary key; only the values are used, and their
        // order is replaced by the sort below.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(AiExamineSchemeConst.ENTITY_NAME, filter.toArray());
        // 审查方案集合，最近修改的优先
        List<DynamicObject> schemes = dataMap.values().stream()
                .sorted(Comparator.comparing(scheme -> scheme.getDate("modifytime"), Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());
        // Because nullsLast wraps the reversed comparator, schemes without a modify time are tried
        // only after every scheme that has one. An empty candidate list returns null without
        // building an evaluator.
        if (schemes.isEmpty()) {
            return null;
        }
        // One evaluator for the bill's entity serves every scheme in the loop.
        ConditionEvaluator conditionEvaluator = new ConditionEvaluator(entityNumber);
        for (DynamicObject scheme : schemes) {
            // The first accepted condition wins, so when two schemes both match, the more recently
            // modified one is returned and the other is never tried.
            if (conditionEvaluator.isMatch(bill, scheme.getString(AiExamineSchemeConst.ENABLE_CONDITION_JSON))) {
                return scheme.getPkValue();
            }
        }
        return null;
    }

    /**
     * 审查方案是否包含大模型审查项（审查工具为A）
     *
     * @param schemaId 审查方案id
     */
    public static boolean hasLLMItem(Object schemaId) {
        // A null id or a scheme that cannot be loaded both answer false rather than throwing.
        if (schemaId == null) {
            return false;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemaId, AiExamineSchemeConst.ENTITY_NAME);
        if (scheme == null) {
            return false;
        }
        DynamicObjectCollection examineEntry = scheme.getDynamicObjectCollection(AiExamineSchemeConst.ENTRY_NAME);
        // Stops at the first qualifying row; the tool is read through the item reference on each
        // row, and an empty entry gives false.
        for (DynamicObject row : examineEntry) {
            // Calling equals on the literal keeps a row with no item or no tool from throwing.
            if ("A".equals(row.getString(AiExamineSchemeConst.EXAMINE_ITEM + ".tool"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 审查项反序列化：按审查工具还原为具体的审查项
     * The text is the iteminfo_tag written by the inspect services' init. The tool and the level
     * match by value or by constant name, ignoring case.
     *
     * @param json 审查项json
     * @return 审查项，工具未知时为null
     */
    public static InspectItem fromJsonString(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        // Parsed into a plain map first so the tool can pick the target class before any typed
        // deserialization.
        Map<String, Object> itemInfo = SerializationUtils.fromJsonString(json, Map.class);
        if (itemInfo == null) {
            return null;
        }
        InspectTool inspectTool = null;
        // String.valueOf turns an absent key into the text null, which then goes through the same
        // matching as any other value instead of throwing.
        String tool = String.valueOf(itemInfo.get("inspectTool"));
        for (InspectTool value : InspectTool.values()) {
            // A constant matches by its value or its name, ignoring case; for example llm matches
            // the LLM constant by name.
            if (value.getValue().equalsIgnoreCase(tool) || value.name().equalsIgnoreCase(tool)) {
                inspectTool = value;
                break;
            }
        }
        // An unresolved tool is logged and gives null, the same outcome as empty input.
        if (inspectTool == null) {
            logger.info("未知的审查工具：" + tool);
            return null;
        }
        Class<? extends InspectItem> itemClass;
        // Every tool not named in a case falls to SensitiveInspectItem.
        switch (inspectTool) {
            case LLM:
                itemClass = LLMInspectItem.class;
                break;
            case CUSTOM:
                itemClass = CustomInspectItem.class;
                break;
            case CLAUSE:
                itemClass = ClauseInspectItem.class;
                break;
            case SUBJECT:
                itemClass = SubjectInspectItem.class;
                break;
            default:
                itemClass = SensitiveInspectItem.class;
                break;
        }
        // Tool and level are set from the map, so an item written with enum values reads back too.
        itemInfo.remove("inspectTool");
        // Level is removed too and kept aside, so neither enum field is parsed by the serializer
        // and both are set from the resolved constants.
        Object level = itemInfo.remove("level");
        // The remaining keys are written back to JSON and read into the chosen subclass, which
        // restores its own fields such as clauses or cusParams.
        InspectItem inspectItem = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(itemInfo), itemClass);
        inspectItem.setInspectTool(inspectTool);
        // Level uses the same value-or-name rule; when it is absent or matches nothing, the item's
        // level stays null.
        for (WarningLevel value : WarningLevel.values()) {
            if (value.getValue().equalsIgnoreCase(String.valueOf(level)) || value.name().equalsIgnoreCase(String.valueOf(level))) {
                inspectItem.setLevel(value);
                break;
            }
        }
        return inspectItem;
    }
}
