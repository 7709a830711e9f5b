/*
 * Writes a text value into a form data model after converting it with TextConvertHelper.convert.
 * setValue writes under the root property named by the dotted key: to the header when row is null,
 * otherwise to the given entry row. Nothing is written when the property is unknown, the converted
 * value is null, or the field is in excludeFields. Large-text fields also receive the value under
 * the name plus "_tag". For header item-class fields, the related type property is kept consistent
 * with the record that was found.
 */
package kd.conc.conbs.business.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TextValueHelper {
    private static Log log = LogFactory.getLog(TextValueHelper.class);
    /**
     * 排除字段配置
     */
    private static List<String> excludeFields = Collections.singletonList("billno");
    /**
     * 设置表头字段值
     *
     * @param model 单据数据模型
     * @param key   字段标识
     * @param value 字段值（文本类型）
     */
    public static void setValue(IDataModel model, String key, String value) {
        // Passes a null row, which selects the header branch.
        setValue(model, key, value, null);
    }
    /**
     * 设置字段值，行为空时设置表头字段，否则设置表体指定行字段
     *
     * @param model 单据数据模型
     * @param key   字段标识
     * @param value 字段值（文本类型）
     * @param row   行
     */
    public static void setValue(IDataModel model, String key, String value, Integer row) {
        DynamicObject bill = model.getDataEntity(true);
        MainEntityType entityType = (MainEntityType) bill.getDynamicObjectType();
        Object convert = TextConvertHelper.convert(entityType, key, value);
        // Only the first segment names the model field: the key "customer.name" writes to
        // "customer".
        String rootField = key.split("\\.")[0];
        IDataEntityProperty prop = entityType.findProperty(rootField);
        if (prop != null && convert != null) {
            String name = prop.getName();
            // 排除字段过滤
            if (!excludeFields.contains(name)) {
                // Entry rows get no item-class type handling; only the large-text "_tag" companion
                // is set besides the field.
                if (row != null) {
                    log.info("字段标识：" + key + ",行号：" + row + ",字段值：" + (convert == null ? "Null" : SerializationUtils.toJsonString(convert)));
                    model.setValue(name, convert, row);
                    if (convert != null && prop instanceof LargeTextProp) {
                        log.info("字段标识：" + key + "_tag,字段值：" + (convert == null ? "Null" : SerializationUtils.toJsonString(convert)));
                        model.setValue(name + "_tag", convert, row);
                    }
                } else {
                    // convert is a DynamicObject here because convertTextToBaseData returns one
                    // for item-class roots.
                    if (convert != null && prop instanceof ItemClassProp) {
                        DynamicObject part = (DynamicObject) convert;
                        String partType = part.getDataEntityType().getName();
                        String typePropName = ((ItemClassProp) prop).getTypePropName();
                        String typeValue = (String) model.getValue(typePropName);
                        boolean hasData = false;
                        // If the form already has a type and the found record belongs to another
                        // entity, the search is repeated for that type only, so the chosen type is
                        // kept when a record exists there.
                        if (typeValue != null && !((DynamicObject) convert).getDataEntityType().getName().equalsIgnoreCase(typeValue)) {
                            List<Object> itemClassBaseDatas = TextConvertHelper.convertTextToItemClassBaseData(entityType, typeValue, key, value);
                            if (itemClassBaseDatas != null && itemClassBaseDatas.size() > 0) {
                                convert = itemClassBaseDatas.get(0);
                                hasData = true;
                            }
                        }
                        // Otherwise the type field is switched to the found record's entity, so
                        // that the record and its type agree.
                        if (!hasData) {
                            model.setValue(typePropName, partType);
                        }
                        log.info("字段标识：" + typePropName + ",字段值：" + partType);
                    }
                    if (convert != null && prop instanceof LargeTextProp) {
                        log.info("字段标识：" + key + "_tag,字段值：" + (convert == null ? "Null" : SerializationUtils.toJsonString(convert)));
                        model.setValue(name + "_tag", convert);
                    }
                    log.info("字段标识：" + key + ",字段值：" + (convert == null ? "Null" : SerializationUtils.toJsonString(convert)));
                    // The item-class field is written after its type field has been set above.
                    model.setValue(name, convert);
                }
            }
        }
    }
}
