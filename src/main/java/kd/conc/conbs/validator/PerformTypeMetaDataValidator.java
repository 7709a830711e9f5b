/*
 * Checks a perform type's configuration against entity metadata: an item that the metadata or a
 * component marks required must also be marked required in the configuration rows. For each data
 * entity, validate first runs the fixed check, which compares fixedtreeentry rows with
 * ContractTypeHelper.getMustInputFields of the perform entity. It then runs the dynamic check,
 * which compares dynamictreeentry rows with the required item ids of enabled non-fixed components.
 * Both checks share mustInputMap, so each entity number's metadata is fetched once per validator
 * instance. Each conflicting row adds one error naming the entry and the item.
 */
package kd.conc.conbs.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.business.helper.ComponentDefineHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.DynamicObjectHelper;
import kd.conc.conbs.business.helper.PerformTypeHelper;

public class PerformTypeMetaDataValidator extends AbstractValidator {

    /**
     * Maps an entity number to item key or item id and its required flag; for dynamic components
     * every value is TRUE.
     */
    private final Map<String, Map<String, Boolean>> mustInputMap = new HashMap<>(16);

    @Override
    public Set<String> preparePropertys() {
        Set<String> key = new HashSet<>(16);
        key.add("mustinput");
        key.add("itemkey");
        key.add("itemname");
        key.add("entryenable");
        key.add("performentity");
        key.add("componentdefine");
        key.add("isfixedcomponent");
        key.add("dynamicitemid");
        key.add("dynamicitemkey");
        key.add("dynamicitemname");
        key.add("dynamicmustinput");
        return key;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validFixedComponentMustInput(dataEntity);
            this.validDynamicComponentMustInput(dataEntity);
        }
    }

    /**
     * Needs both dynamictreeentry and componententry, and returns without errors when either is
     * missing or when no required item ids are collected.
     */
    private void validDynamicComponentMustInput(ExtendedDataEntity extendedDataEntity) {
        DynamicObject entity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection dynamicEntry = entity.getDynamicObjectCollection("dynamictreeentry");
        if (dynamicEntry == null) {
            return;
        }
        DynamicObjectCollection componentEntry = entity.getDynamicObjectCollection("componententry");
        if (componentEntry == null) {
            return;
        }
        Set<String> mustInputItemIds = new HashSet<>(32);
        for (DynamicObject row : componentEntry) {
            // Fixed components are covered by fixedtreeentry, and disabled components impose no
            // requirement.
            if (row.getBoolean("isfixedcomponent") || !row.getBoolean("entryenable")) {
                continue;
            }
            String componentEntityNumber = ComponentDefineHelper
                    .getComponentEntityNumber(row.getDynamicObject("componentdefine"));
            // Components without an entity number contribute nothing.
            if (StringUtils.isNotEmpty(componentEntityNumber)) {
                mustInputItemIds.addAll(
                        this.mustInputMap.computeIfAbsent(componentEntityNumber, this::getDynamicComponentMustInputField)
                                .keySet());
            }
        }
        if (mustInputItemIds.isEmpty()) {
            return;
        }
        String entryDisplayName = this.getEntryDisplayName(entity, "dynamictreeentry");
        for (DynamicObject row : dynamicEntry) {
            String itemId = row.getString("dynamicitemid");
            // For example, an item id required by an enabled component on a row with
            // dynamicmustinput false gives one error. A row marked required, or an item that no
            // component requires, passes.
            if (mustInputItemIds.contains(itemId) && !row.getBoolean("dynamicmustinput")) {
                ILocaleString itemName = row.getLocaleString("dynamicitemname");
                this.mustInputError(extendedDataEntity, entryDisplayName, itemName == null ? "" : itemName.getLocaleValue());
            }
        }
    }

    /**
     * Turns the required item ids into a map with TRUE values so it fits the shared cache.
     */
    private Map<String, Boolean> getDynamicComponentMustInputField(String dynamicEntityNumber) {
        return ContractTypeHelper.getMustInputItemIdSet(dynamicEntityNumber).stream()
                .collect(Collectors.toMap(id -> id, id -> Boolean.TRUE));
    }

    private void validFixedComponentMustInput(ExtendedDataEntity extendedDataEntity) {
        DynamicObject entity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection fixedEntry = entity.getDynamicObjectCollection("fixedtreeentry");
        if (fixedEntry == null) {
            return;
        }
        String performEntityNumber = PerformTypeHelper.getPerformEntityNumber(entity);
        // Without a perform entity there is no metadata to compare against.
        if (StringUtils.isEmpty(performEntityNumber)) {
            return;
        }
        String entryName = this.getEntryDisplayName(entity, "fixedtreeentry");
        Map<String, Boolean> fieldMustInputMap = this.mustInputMap
                .computeIfAbsent(performEntityNumber, key -> ContractTypeHelper.getMustInputFields(performEntityNumber));
        for (DynamicObject row : fixedEntry) {
            String itemKey = row.getString("itemkey");
            // Keys the metadata does not know count as not required.
            boolean initMustInput = fieldMustInputMap.getOrDefault(itemKey, false);
            boolean mustInput = row.getBoolean("mustinput");
            // Only loosening is rejected: metadata true with a row false is an error, while
            // metadata false with a row true passes.
            if (initMustInput && !mustInput) {
                ILocaleString itemName = row.getLocaleString("itemname");
                this.mustInputError(extendedDataEntity, entryName, itemName == null ? "" : itemName.getLocaleValue());
            }
        }
    }

    private String getEntryDisplayName(DynamicObject entity, String entryKey) {
        String propertyDisplayName = DynamicObjectHelper.getPropertyDisplayName(entity, entryKey);
        // A null display name becomes "", so the message never prints "null".
        if (propertyDisplayName == null) {
            propertyDisplayName = "";
        }
        return propertyDisplayName;
    }

    /**
     * Adds one error for a conflicting row, formatted with the entry display name and the item
     * name.
     */
    private void mustInputError(ExtendedDataEntity extendedDataEntity, String entryName, String itemName) {
        this.addErrorMessage(extendedDataEntity, String.format(
                ResManager.loadKDString("%1$s“%2$s”字段必填性与元数据设置冲突，请修改。", "PerformTypeMetaDataValidator_0",
                        "conc-conbs"), entryName, itemName));
    }
}
