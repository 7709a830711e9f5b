/*
 * Resolves a dotted field path against entity metadata to the property at its end, stepping
 * through basedata and referenced-bill fields into their entity types one segment at a time. For
 * example, "customer.group.name" looks up customer, then group in customer's type, then name in
 * group's type. The walk stops at the first plain field and returns it, even if segments remain.
 * An unknown segment, or a path that ends on a basedata field, gives null.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IRefBillField;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 元数据操作
 *
 */
public class EntityTypeHelper {

    /**
     * 查找最末级的属性
     *
     * 层级结构的属性均为单一字段 或者多层基础资料的单一字段
     * {
     *     a
     *     {
     *         b
     *         {
     *             c
     *             {
     *                 d
     *                 {
     *                     e
     *                 }
     *             }
     *         }
     *     }
     *     或
     *     a{b{c{d{e}}}}
     * }
     *
     * @param entity      当前属性所在的实体
     * @param field       当前属性
     * @return
     */
    public static IDataEntityProperty findLeafProperty(String entity, String field) {
        // The entity number is turned into its type through the metadata service, then resolved in
        // the same way.
        return findLeafProperty(MetadataServiceHelper.getDataEntityType(entity), field);
    }

    /**
     * 查找最末级的属性
     *
     * 层级结构的属性均为单一字段 或者多层基础资料的单一字段
     * {
     *     a
     *     {
     *         b
     *         {
     *             c
     *             {
     *                 d
     *                 {
     *                     e
     *                 }
     *             }
     *         }
     *     }
     *     或
     *     a{b{c{d{e}}}}
     * }
     *
     * @param entityType        当前属性所在的实体类型
     * @param field             当前属性
     * @return  最末级的属性
     */
    public static IDataEntityProperty findLeafProperty(EntityType entityType, String field) {
        if (entityType != null) {
            // A path without dots is a single segment, and a null or empty field gives null.
            String[] split = new String[]{field};
            if (StringUtils.isNotEmpty(field) && field.contains(".")) {
                split = field.split("\\.");
            }
            if (StringUtils.isNotEmpty(field)) {
                return findLeafProperty(entityType.findProperty(split[0]), split, 1);
            }
        }
        return null;
    }

    /**
     * 查找最末级的属性
     *
     * @param parentProp       上级属性
     * @param field            所有属性名称
     * @param index            当前属性的下标
     * @return  根据当前属性和所有属性确定最末级属性
     */
    private static IDataEntityProperty findLeafProperty(IDataEntityProperty parentProp, String[] field, int index) {
        // Basedata and referenced-bill fields are both handled through IBasedataField, whose
        // complex type owns the next segment. When no segment is left, this branch falls through
        // to null.
        if (parentProp != null) {
            if (parentProp instanceof IBasedataField || parentProp instanceof IRefBillField) {
                IBasedataField baseDataField = (IBasedataField) parentProp;
                // 获取基础资料的实体类型
                BasedataEntityType baseDataEntityType = (BasedataEntityType) baseDataField.getComplexType();
                if (index <= field.length - 1) {
                    IDataEntityProperty property = baseDataEntityType.findProperty(field[index]);
                    return findLeafProperty(property, field, index + 1);
                }
            } else if (parentProp instanceof FieldProp) {
                // 普通字段则直接返回该属性
                return parentProp;
            }
        }
        return null;
    }
}
