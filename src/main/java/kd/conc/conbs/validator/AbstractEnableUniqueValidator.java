/*
 * Checks that enabled records never share the same combined values for fields chosen by a
 * subclass, first within the current batch and then against enabled rows already stored. validate
 * runs compareMemory, which fills an id-to-entity map and a set of duplicate ids. It then runs
 * compareDb, which reads both structures and skips ids already reported. Both stages compare
 * records through the same joined key built by getUniqueKey. The field list is filled lazily from
 * prepareUniqueProperties on first use and then reused.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 抽象的启用状态必录字段唯一性校验器
 */
public abstract class AbstractEnableUniqueValidator extends AbstractValidator {

    /**
     * 启用状态key值
     */
    private static final String ENABLE_KEY = "enable";

    /**
     * 字段值连接符号，多字段时使用
     */
    private static final String SEPARATOR = "_";
    /**
     * Field codes that make up the combined key; the subclass fills it on first access, and it is
     * asked again on each access while it stays empty.
     */
    private final List<String> uniqueProperties = new ArrayList<>();

    /**
     * 联合唯一字段列表
     * @param properties 联合唯一字段列表
     */
    protected abstract void prepareUniqueProperties(List<String> properties);

    /**
     * 不唯一时提示的消息
     * @return 不唯一时提示的消息
     */
    protected abstract String errorMessage();

    /**
     * 设置过滤条件， 不要写启用状态的过滤
     * @param filter 默认过滤仅启用
     * @return 方法返回过滤信息
     */
    protected QFilter setQueryFilter(QFilter filter) {
        // Receives the enable = "1" filter and returns what is sent to the query; compareDb treats
        // every returned row as enabled, so overrides should add conditions to it rather than
        // replace it.
        return filter;
    }

    @Override
    public Set<String> preparePropertys() {
        // The enable flag and the key fields are added so loaded entities carry the values
        // compareMemory and getUniqueKey read.
        Set<String> properties = super.preparePropertys();
        if (properties == null) {
            properties = new HashSet<>(16);
        }
        properties.add(ENABLE_KEY);
        properties.addAll(getUniqueProperties());
        return properties;
    }

    @Override
    public void validate() {
        // 基础信息启用值校验
        if (getUniqueProperties().isEmpty()) {
            // With no key fields there is nothing to compare.
            return;
        }
        // 数据中启用的数据集合, key=id，value=数据
        Map<Object, ExtendedDataEntity> idMap = new LinkedHashMap<>(dataEntities.length << 1);
        // 重复的ID, 仅保存前端操作的ID，不包括数据库中的数据
        Set<Object> duplicateIds = new HashSet<>(dataEntities.length << 1);
        // 首先前端批量操作中先校验连续多次启用的情况
        compareMemory(idMap, duplicateIds);
        // Equal sizes mean every collected record was already reported, which includes the case
        // where nothing was collected, so the database query is skipped.
        if (idMap.size() == duplicateIds.size()) {
            // 全部为重复数据则无需比较数据库数据
            return;
        }
        // 必填字段在数据库中是否是唯一值的比较
        compareDb(idMap, duplicateIds);
    }

    private void compareDb(Map<Object, ExtendedDataEntity> idMap, Set<Object> duplicateIds) {
        // key=联合唯一字段值组，value=id集合
        Map<String, Set<Long>> queryData = queryEnableData();
        if (queryData == null) {
            return;
        }
        for (Map.Entry<Object, ExtendedDataEntity> entry : idMap.entrySet()) {
            Object id = entry.getKey();
            if (duplicateIds.contains(id)) {
                // 前端操作的重复数据则无需再次判断
                continue;
            }
            ExtendedDataEntity extendedDataEntity = entry.getValue();
            String uniqueKey = getUniqueKey(extendedDataEntity.getDataEntity());
            // Ids of stored enabled rows with the same key, or null when there are none.
            Set<Long> ids = queryData.get(uniqueKey);
            if (ids == null) {
                continue;
            }
            // 校验本次操作的启用数据中存在已启用数据的情况
            if (!ids.contains((Long) id)) {
                // Reached when stored enabled rows share the key but none of them is this record
                // itself; the cast above requires Long primary keys.
                showMessage(extendedDataEntity);
            }
        }
    }

    private void compareMemory(Map<Object, ExtendedDataEntity> idMap, Set<Object> duplicateIds) {
        String operateKey = getOperateKey();
        // key=联合唯一字段值组，value=id
        Map<String, Object> enableIdMap = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject baseData = extendedDataEntity.getDataEntity();
            boolean enable = baseData.getBoolean(ENABLE_KEY);
            // Under the enable operation every record is compared whatever its current flag; under
            // other operations only records already enabled are.
            if (!ENABLE_KEY.equals(operateKey) && !enable) {
                continue;
            }
            Object pkId = extendedDataEntity.getBillPkId();
            String uniqueKey = getUniqueKey(baseData);
            Object existId = enableIdMap.get(uniqueKey);
            if (existId == null) {
                // 不存在重复的启用的数据
                enableIdMap.put(uniqueKey, pkId);
            } else {
                // 存在重复的数据
                if (duplicateIds.add(existId)) {
                    // The earlier holder of a key is reported only the first time it enters
                    // duplicateIds; for A, B and C sharing a key, B reports A and B, and C reports
                    // only C.
                    showMessage(idMap.get(existId));
                }
                showMessage(extendedDataEntity);
                duplicateIds.add(pkId);
            }
            // Every compared record goes into idMap, duplicate or not, so idMap's size counts
            // compared records.
            idMap.put(pkId, extendedDataEntity);
        }
    }

    private String getUniqueKey(DynamicObject baseData) {
        // Reference values add their primary key and null adds an empty segment; with fields org
        // and number, org pk 100 and number A01 give "100_A01", and a null number gives "100_".
        StringJoiner joiner = new StringJoiner(SEPARATOR, "", "");
        for (String uniqueProperty : getUniqueProperties()) {
            Object value = baseData.get(uniqueProperty);
            if (value == null) {
                joiner.add("");
            } else if (value instanceof DynamicObject) {
                joiner.add(((DynamicObject) value).getPkValue().toString());
            } else {
                joiner.add(value.toString());
            }
        }
        return joiner.toString();
    }

    private Map<String, Set<Long>> queryEnableData() {
        QFilter filter = setQueryFilter(new QFilter(ENABLE_KEY, "=", "1"));
        // Selects id, the enable flag and the key fields so each stored row can be keyed exactly
        // like an in-memory record.
        DynamicObjectCollection queryData = QueryServiceHelper.query(getEntityKey(), "id," + ENABLE_KEY + "," + String.join(",", getUniqueProperties()), filter.toArray());
        if (queryData == null) {
            return null;
        }
        // Groups ids by key, so two stored rows keyed "100_A01" give one entry mapping "100_A01"
        // to both ids.
        return queryData.stream().collect(Collectors.groupingBy(this::getUniqueKey, Collectors.mapping(data -> data.getLong("id"), Collectors.toSet())));
    }

    private void showMessage(ExtendedDataEntity extendedDataEntity) {
        // Lets a failed idMap lookup pass without adding a message.
        if (extendedDataEntity == null) {
            return;
        }
        addErrorMessage(extendedDataEntity, errorMessage());
    }

    private List<String> getUniqueProperties() {
        if (uniqueProperties.isEmpty()) {
            prepareUniqueProperties(uniqueProperties);
        }
        return uniqueProperties;
    }
}
