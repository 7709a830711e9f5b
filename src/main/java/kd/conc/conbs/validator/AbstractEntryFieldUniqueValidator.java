/*
 * Reports, for each validated document, the first pair of rows in one entry table whose chosen
 * fields hold the same combined values. The subclass names the entry and its fields, and it can
 * exclude documents or rows through skip and skipRow. validate walks the documents, and
 * checkEntryFieldUnique walks the rows, keeping the first index seen for each key. The error text
 * is built from display names looked up in entity metadata, which is cached per entity key.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 单据体内部组合字段值的唯一性校验
 */
public abstract class AbstractEntryFieldUniqueValidator extends AbstractValidator {

    /**
     * 值的连接符
     */
    private static final String SEPARATOR = "_";
    /**
     * Field codes inside the entry; the subclass fills it lazily, and it is asked again while it
     * stays empty.
     */
    private final List<String> entryUniqueProperties = new ArrayList<>();
    /**
     * Metadata per entity key; computeIfAbsent stores nothing when the lookup returns null, so a
     * missing type is looked up again on each call.
     */
    private final Map<String, MainEntityType> mainEntityTypeCache = new HashMap<>(4);

    /**
     * 需要校验的单据体编码
     * @return 单据体编码
     */
    protected abstract String getEntryNumber();

    /**
     * 单据体中需要进行组合唯一判断的字段实体
     * @param fields 单据体中需要进行组合唯一判断的字段实体
     */
    protected abstract void prepareEntryUniqueFields(List<String> fields);

    /**
     * 跳过校验
     * @param extendedDataEntity 要校验的单据
     * @return 不需要进行唯一判断则返回true
     */
    protected boolean skip(ExtendedDataEntity extendedDataEntity) {
        return false;
    }

    /**
     * 跳过校验
     * @param row 单据的单据体
     * @return 不需要判断唯一时返回true
     */
    protected boolean skipRow(DynamicObject row) {
        return false;
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = super.preparePropertys();
        if (properties == null) {
            properties = new HashSet<>(16);
        }
        // Each field is prefixed with the entry code and a dot, so the loaded entry rows carry
        // those fields.
        properties.addAll(getEntryUniqueProperties().stream().map(property -> getEntryNumber() + "." + property).collect(Collectors.toList()));
        return properties;
    }

    @Override
    public void validate() {
        if (getEntryUniqueProperties().isEmpty()) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (skip(extendedDataEntity)) {
                // 子类扩展跳过的单据
                continue;
            }
            // Each document is checked on its own; rows are never compared across documents.
            checkEntryFieldUnique(extendedDataEntity);
        }
    }

    private void checkEntryFieldUnique(ExtendedDataEntity extendedDataEntity) {
        DynamicObject entity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = entity.getDynamicObjectCollection(getEntryNumber());
        if (entry == null) {
            return;
        }
        // The placeholders are, in order, the entry display name, the earlier row number, the
        // later row number and the joined field names.
        String messageTemp = ResManager.loadKDString("%1$s第%2$s行与第%3$s行%4$s重复，请修改。", "AbstractEntryFieldUniqueValidator_0", "conc-conbs");
        Map<String, Integer> uniqueIndexMap = new HashMap<>(entry.size() << 1);
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            if (skipRow(row)) {
                // 可以跳过的行，忽略
                continue;
            }
            String uniqueKey = getUniqueKey(row);
            // Index of the earliest non-skipped row with this key; skipped rows are never
            // recorded, so they never clash.
            Integer index = uniqueIndexMap.get(uniqueKey);
            if (index != null) {
                // Row numbers are shown one-based, so rows at indexes 0 and 2 are cited as rows 1
                // and 3; only this first clash is reported for the document.
                addErrorMessage(extendedDataEntity, String.format(messageTemp, getEntryDisplayName(), index + 1, i + 1, getEntryUniqueFieldDisplayName()));
                // 有一个重复就退出
                return;
            }
            uniqueIndexMap.put(uniqueKey, i);
        }
    }

    private String getEntryUniqueFieldDisplayName() {
        MainEntityType mainEntityType = mainEntityTypeCache.computeIfAbsent(getEntityKey(), EntityMetadataCache::getDataEntityType);
        if (mainEntityType == null) {
            return "";
        }
        // Joins the key fields' display names with a localized separator; any field the metadata
        // lacks contributes an empty string.
        StringJoiner joiner = new StringJoiner(ResManager.loadKDString("、", "AbstractEntryFieldUniqueValidator_1", "conc-conbs"), "", "");
        for (String entryUniqueProperty : getEntryUniqueProperties()) {
            joiner.add(getPropertyDisplayName(entryUniqueProperty));
        }
        return joiner.toString();
    }

    private String getEntryDisplayName() {
        return getPropertyDisplayName(getEntryNumber());
    }

    private String getPropertyDisplayName(String propertyNumber) {
        MainEntityType mainEntityType = mainEntityTypeCache.computeIfAbsent(getEntityKey(), EntityMetadataCache::getDataEntityType);
        if (mainEntityType == null) {
            return "";
        }
        // The bare code is looked up on the main entity type, both for the entry itself and for
        // its fields.
        IDataEntityProperty property = mainEntityType.findProperty(propertyNumber);
        if (property == null) {
            return "";
        }
        return property.getDisplayName().getLocaleValue();
    }

    /**
     * Uses the same key scheme as the enable validator: null adds an empty segment, references add
     * their primary key and other values add their string form, all joined by "_".
     */
    private String getUniqueKey(DynamicObject row) {
        StringJoiner joiner = new StringJoiner(SEPARATOR, "", "");
        for (String entryUniqueProperty : getEntryUniqueProperties()) {
            Object value = row.get(entryUniqueProperty);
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

    private List<String> getEntryUniqueProperties() {
        if (entryUniqueProperties.isEmpty()) {
            prepareEntryUniqueFields(entryUniqueProperties);
        }
        return entryUniqueProperties;
    }

}
