/*
 * Turns a dotted field path and a text value into the typed value a bill field accepts. The entry
 * point convert looks up the root property named by the first path segment. Basedata and
 * multi-basedata roots go to convertTextToBaseData, which parses the text with the type of the
 * leaf property and queries base data whose sub-path (the path after the root) equals that value.
 * Every other root goes to valueParse, which picks a per-type parser by property class. convert
 * logs any exception and then returns null, so parse failures in the helpers below never reach its
 * caller.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Stateless: every member is static and the only shared state is the logger.
 */
public class TextConvertHelper {
    /**
     * 日志对象定义
     */
    private static final Log logger = LogFactory.getLog(TextConvertHelper.class);
    /**
     * 文本字段值转换
     *
     * @param entityType 单据动态类型
     * @param field      字段名称
     * @param value      字段文本值
     * @return 转换后的字段值
     */
    public static Object convert(MainEntityType entityType, String field, String value) {
        // Stays null when any step below throws.
        Object valueObj = null;
        try {
            // The first segment names the property on the bill entity: for "customer.number", the
            // segment "customer" is looked up and "number" is the field searched inside the base
            // data.
            String[] split = field.split("\\.");
            IDataEntityProperty rootProperty = entityType.findProperty(split[0]);
            // 基础资料转化
            if (rootProperty instanceof BasedataProp || rootProperty instanceof MulBasedataProp) {
                // The whole path is passed on, not just the root, because the part after the root
                // becomes the query field.
                valueObj = convertTextToBaseData(entityType, field, value);
            }
            // 其他类型的转换
            else valueObj = valueParse(rootProperty, value);
        } catch (Exception e) {
            // The exception is swallowed here, so a malformed number or unknown path gives a null
            // result instead of an error.
            logger.info("字段值类型转换错误：field=" + field + ",value=" + value, e);
        }
        return valueObj;
    }
    /**
     * 多类别基础资料转换
     *
     * @param entityType 实体类型
     * @param type       基础资料类别
     * @param field      字段
     * @param value      字段值
     * @return 匹配的基础资料列表
     */
    public static List<Object> convertTextToItemClassBaseData(MainEntityType entityType, String type, String field, String value) {
        // Stays empty when the root is not an ItemClassProp, when the type property is missing, or
        // when no listed base entity equals type.
        List<Object> basedatas = new ArrayList<>();
        // 基础字段类型
        String[] split = field.split("\\.");
        IDataEntityProperty rootProperty = entityType.findProperty(split[0]);
        // 截取table以下的相对路径
        StringJoiner subFieldJoiner = new StringJoiner(".");
        // Rebuilds the path without its first segment: "part.number" gives "number", and a
        // one-segment path gives an empty string.
        for (int j = 0; j < split.length; j++) {
            if (j != 0) subFieldJoiner.add(split[j]);
        }
        if (rootProperty instanceof ItemClassProp) {
            logger.info("多类别基础资料值类型转换：标识=" + field + ",值=" + value);
            // The leaf property decides how the text is parsed, so the query value has the leaf's
            // Java type, such as Long or BigDecimal, rather than String.
            IDataEntityProperty property = EntityTypeHelper.findLeafProperty(entityType, field);
            Object castValue = valueParseToQuery(property, value);
            ItemClassProp itemClassProp = (ItemClassProp) rootProperty;
            // The item-class field stores its entity type in a separate property, whose base
            // entity ids are the candidate entities to search.
            String typePropName = itemClassProp.getTypePropName();
            ItemClassTypeProp itemClassTypeProp = (ItemClassTypeProp) entityType.findProperty(typePropName);
            if (itemClassTypeProp != null) {
                List<String> baseEntityIds = itemClassTypeProp.getBaseEntityIds();
                // Only ids equal to type are queried, so a null or empty type runs no query and
                // returns the empty list.
                for (String baseEntityId : baseEntityIds) {
                    // 若果存在类别，直接根据存在的类别
                    if (StringUtils.isNotEmpty(type) && type.equals(baseEntityId)) {
                        QFilter filter = new QFilter(subFieldJoiner.toString(), "=", castValue);
                        // A null result for the filter is skipped rather than added to the list.
                        DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(baseEntityId,
                                new QFilter[]{filter});
                        logger.info("查询多类别基础资料：filter" + filter.toString() +
                                ",值=" + SerializationUtils.toJsonString(castValue) +
                                ",结果：" + SerializationUtils.toJsonString(basedata));
                        if (basedata != null) basedatas.add(basedata);
                    }
                }
            }

        }
        return basedatas;
    }
    /**
     * 字段值解析
     *
     * @param curProp  字段属性
     * @param curValue 字段值文本
     * @return 字段转换后的值
     */
    private static Object valueParse(IDataEntityProperty curProp, String curValue) {
        // 文本值非空
        if (curValue != null && curProp != null) {
            // 单文本字段解析
            if (curProp instanceof TextProp) return parseText((TextProp) curProp, curValue);
            // 单据体主键字段解析
            else if (curProp instanceof PKFieldProp) return parsePkValue((PKFieldProp) curProp, curValue);
                // 数字字段解析
            else if (curProp instanceof DecimalProp) return parseDecimal((DecimalProp) curProp, curValue);
                // 时间字段解析
            else if (curProp instanceof TimeProp) return parseTime((TimeProp) curProp, curValue);
                // 日期时间字段解析
            else if (curProp instanceof DateTimeProp) return parseDateTime((DateTimeProp) curProp, curValue);
                // 复选字段解析
            else if (curProp instanceof MulComboProp) return parseMulCombo((MulComboProp) curProp, curValue);
                // 单选字段解析
            else if (curProp instanceof ComboProp) return parseCombo((ComboProp) curProp, curValue);
                // 是否字段解析
            else if (curProp instanceof BooleanProp)
                return ResManager.loadKDString("是", "TextConvertHelper_0", "conc-conbs", new Object[0])
                        .equalsIgnoreCase(curValue) ||
                        "yes".equalsIgnoreCase(curValue) ||
                        "y".equalsIgnoreCase(curValue) ||
                        "true".equalsIgnoreCase(curValue);
            // Properties of any other class get the text unchanged. The BooleanProp branch above
            // yields true only for the localized word for yes, "yes", "y" or "true", compared
            // without regard to case, and false for any other text.
            return curValue;
        }
        // Reached when the text is null or the property could not be found, so no parser runs.
        return StringUtils.getEmpty();
    }
    /**
     * Compares the trimmed text with each item's display name in the current locale and returns
     * the stored value of the first match. For example, " Approved " matching an item named
     * "Approved" with value "A" returns "A". Item names are not trimmed. Empty text, a null item
     * list or no match gives null.
     */
    private static Object parseCombo(ComboProp prop, String v) {
        if (StringUtils.isNotEmpty(v)) {
            List<ValueMapItem> comboItems = prop.getComboItems();
            if (comboItems != null) {
                for (ValueMapItem comboItem : comboItems) {
                    String value = comboItem.getValue();
                    String name = comboItem.getName().getLocaleValue();
                    if (v.trim().equals(name)) return value;
                }
            }
        }
        return null;
    }
    /**
     * Long keys use Long.valueOf, which throws NumberFormatException on non-numeric text; convert
     * catches it and returns null. Keys of other types keep the text as is.
     */
    private static Object parsePkValue(PKFieldProp prop, String v) {
        if (prop instanceof LongProp) return Long.valueOf(v);
        else return v;
    }
    /**
     * Integer properties are routed to parseInteger first, so they skip the character stripping
     * below.
     */
    private static Object parseDecimal(DecimalProp prop, String v) {
        if (prop instanceof IntegerProp) return parseInteger((IntegerProp) prop, v);
        if (StringUtils.isNotEmpty(v)) {
            // 移除非数字、小数点和负号
            v = v.replaceAll("[^0-9.-]", "");
        }
        // The stripping keeps digits, dots and minus signs wherever they occur: "¥1,234.50"
        // becomes "1234.50". Text that is empty after stripping gives 0.00. Leftovers such as
        // "1.2.3" make the BigDecimal constructor throw, which convert catches.
        return new BigDecimal(StringUtils.isEmpty(v) ? "0.00" : v);
    }
    /**
     * Multilingual text is wrapped in a LocaleString. Large text and plain text are returned
     * unchanged.
     */
    private static Object parseText(TextProp prop, String v) {
        if (prop instanceof LargeTextProp) return v;
        if (prop instanceof MuliLangTextProp) return new LocaleString(v);
        else return v;
    }
    /**
     * BigIntProp gets a Long and other integer fields get an Integer. Because no stripping is
     * applied, "1,000" or "2.0" throws here.
     */
    private static Object parseInteger(IntegerProp prop, String v) {
        if (prop instanceof BigIntProp) return Long.valueOf(v);
        return Integer.valueOf(v);
    }
    /**
     * Time fields take the text as a whole integer. Non-numeric text is logged and gives null
     * instead of an exception.
     */
    private static Integer parseTime(TimeProp prop, String v) {
        try {
            return Integer.valueOf(v);
        } catch (Exception ex) {
            logger.info("parseTime异常:" + ex.getMessage(), ex);
        }
        return null;
    }
    /**
     * Tries the fixed patterns in parseDate first and falls back to the property's own DateFormat.
     * Empty text, or a failure of both, gives null.
     */
    private static Date parseDateTime(DateTimeProp prop, String v) {
        try {
            DateFormat dateFormat = prop.getDateFormat();
            if (StringUtils.isNotEmpty(v)) {
                Date date = parseDate(v);
                if (date != null) return date;
                // Throws ParseException when the text does not match the field's format, and the
                // catch below turns that into null.
                return dateFormat.parse(v);
            }
        } catch (Exception ex) {
            logger.info("parseDateTime异常:" + ex.getMessage(), ex);
        }
        return null;
    }
    /**
     * The text is a ";"-separated list of display names. Each combo item whose current-locale name
     * is in the list adds its value, in combo-item order, and the result is wrapped in commas. For
     * example, "Red;Blue" with items Red=1, Green=2 and Blue=3 gives ",1,3,". Names are not
     * trimmed before comparing.
     */
    private static String parseMulCombo(MulComboProp prop, String v) {
        String[] split = v.split(";");
        // Text made only of separators, such as ";;", splits into an empty array and gives null.
        if (ObjectUtils.isEmpty(split)) return null;
        List<String> values = Arrays.asList(split);
        List<ValueMapItem> comboItems = prop.getComboItems();
        StringJoiner joiner = new StringJoiner(",");
        for (ValueMapItem comboItem : comboItems) {
            if (values.contains(comboItem.getName().getLocaleValue())) joiner.add(comboItem.getValue());
        }
        // When no name matched, null is returned rather than ",,".
        if (joiner.length() == 0) return null;
        return "," + joiner.toString() + ",";
    }
    /**
     * Query filters need the plain current-locale string, so a LocaleString from a multilingual
     * leaf is unwrapped; any other parsed value passes through unchanged.
     */
    private static Object valueParseToQuery(IDataEntityProperty prop, String value) {
        Object v = valueParse(prop, value);
        if (v instanceof LocaleString) v = ((LocaleString) v).getLocaleValue();
        return v;
    }
    /**
     * 解析日期字符串以确定其匹配的日期格式并返回相应的 Date 对象。
     *
     * @param inputDate 日期字符串
     * @return 字符串日期匹配的第一种日期格式
     */
    private static Date parseDate(String inputDate) {
        // One formatter is reused, and each pattern is applied to it in turn.
        SimpleDateFormat df = new SimpleDateFormat();
        // Order matters: the ParsePosition overload accepts a match on a leading part of the text.
        // A text with a time part would therefore also match "yyyy-MM-dd", so the patterns with
        // time come first and the time is kept.
        String[] patterns = {
                "yyyy年MM月dd日 HH:mm:ss",
                "yyyy年MM月dd日 HH时mm分ss秒",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy-MM-dd",
                "yyyyMMdd",
                "yyyy/MM/dd",
                "yyyy年MM月dd日"
        };
        int count = patterns.length;
        for (int i = 0; i < count; ++i) {
            String pattern = patterns[i];
            df.applyPattern(pattern);
            //设置非宽松模式匹配，即严格模式
            df.setLenient(false);
            // A fresh position is needed for each attempt, because a parse advances or marks the
            // position it is given.
            ParsePosition pos = new ParsePosition(0); // 从字符串的起始位置开始解析
            // This overload returns null instead of throwing when the text does not match.
            Date date = df.parse(inputDate, pos);
            if (date != null) return date; // 一旦找到匹配的日期格式
            // 解析格式错误，继续尝试其他格式
        }
        // null tells parseDateTime to fall back to the field's own format.
        return null;
    }
    /**
     * 转换文本为基础资料
     *
     * @param entityType 实体类型
     * @param field      字段
     * @param value      字段值
     * @return 基础资料对象
     */
    private static Object convertTextToBaseData(MainEntityType entityType, String field, String value) {
        String[] split = field.split("\\.");
        IDataEntityProperty rootProperty = entityType.findProperty(split[0]);
        // Builds the sub-path after the root, the same way as convertTextToItemClassBaseData:
        // "material.number" becomes "number".
        StringJoiner subFieldJoiner = new StringJoiner(".");
        for (int j = 0; j < split.length; j++) {
            if (j != 0) subFieldJoiner.add(split[j]);
        }
        // For item-class fields, every candidate entity is queried in the order the type property
        // lists them, and the first record found is returned, whatever type is currently selected
        // on the bill.
        if (rootProperty instanceof ItemClassProp) {
            IDataEntityProperty property = EntityTypeHelper.findLeafProperty(entityType, field);
            Object castValue = valueParseToQuery(property, value);
            ItemClassProp itemClassProp = (ItemClassProp) rootProperty;
            String typePropName = itemClassProp.getTypePropName();
            ItemClassTypeProp itemClassTypeProp = (ItemClassTypeProp) entityType.findProperty(typePropName);
            if (itemClassTypeProp != null) {
                List<String> baseEntityIds = itemClassTypeProp.getBaseEntityIds();
                for (String baseEntityId : baseEntityIds) {
                    QFilter filter = new QFilter(subFieldJoiner.toString(), "=", castValue);
                    DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(baseEntityId,
                            new QFilter[]{filter});
                    if (basedata != null) return basedata;
                }
            }
        }
        // Single basedata: the entity searched is the property's complex type, and the query runs
        // only when the text parsed to a non-null value.
        if (rootProperty instanceof BasedataProp) {
            IDataEntityProperty property = EntityTypeHelper.findLeafProperty(entityType, field);
            Object castValue = valueParseToQuery(property, value);
            // 查询条件媒介对象
            if (castValue != null) {
                QFilter filter = new QFilter(subFieldJoiner.toString(), "=", castValue);
                BasedataProp basedataProp = (BasedataProp) rootProperty;
                String entity = basedataProp.getComplexType().getName();
                // Only "id" is selected, so the returned object carries the key rather than the
                // full record.
                return BusinessDataServiceHelper.loadSingleFromCache(entity, "id", new QFilter[]{filter});
            }
        }
        // Multi-select basedata: every record matching the filter is collected, so a value shared
        // by several records yields several entries.
        if (rootProperty instanceof MulBasedataProp) {
            IDataEntityProperty property = EntityTypeHelper.findLeafProperty(entityType, field);
            Object castValue = valueParseToQuery(property, value);
            // 查询条件媒介对象
            if (castValue != null) {
                QFilter filter = new QFilter(subFieldJoiner.toString(), "=", castValue);
                MulBasedataProp basedataProp = (MulBasedataProp) rootProperty;
                String entity = basedataProp.getComplexType().getName();
                Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache(entity, "id", new QFilter[]{filter});
                if (!ObjectUtils.isEmpty(load)) {
                    // Records are added in the loaded map's iteration order. An empty load falls
                    // through to return null.
                    DynamicObjectCollection collection = new DynamicObjectCollection();
                    for (DynamicObject basedata : load.values()) {
                        collection.add(basedata);
                    }
                    return collection;
                }
            }
        }
        // Reached when no branch found data or the parsed value was null.
        return null;
    }
}
