/*
 * Rejects a contract type that makes a field optional when the target entity's metadata marks it
 * mandatory. For each data entity it reads the entity number through the category, loads that
 * entity's metadata mandatory flags once per entity number into an instance cache, and compares
 * them with each row of the tree entry.
 */
package kd.conc.conbs.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.DynamicObjectHelper;

/**
 * 元数据校验器
 */
public class ContractTypeMetaDataValidator extends AbstractValidator {
    //实体编码为key，缓存元数据中的字段必录性
    private final Map<String, Map<String, Boolean>> mustInputMap = new HashMap<>(16);

    @Override
    public Set<String> preparePropertys() {
        // Declares the properties this validator reads so they are loaded on the data entities.
        Set<String> key=new HashSet(16) ;
        key.add("mustinput");
        key.add("itemkey");
        key.add("itemname");
        key.add("category");
        return key ;

    }
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject type = dataEntity.getDataEntity();
            // The entity whose metadata is checked is reached through the category reference.
            String entityNumber = type.getString("category.entity.number");

            this.validMustInput(dataEntity, "treeentryentity", entityNumber, "itemkey", "mustinput", "itemname");
        }
    }

    private void validMustInput(ExtendedDataEntity extendedDataEntity, String entryNumber, String entityNumber, String itemKeySign, String mustInputSign, String itemNameSign) {
        DynamicObject entity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryNumber);
        // With no tree entry there is nothing to compare.
        if (entry == null) {
            return;
        }
        String entryName = getEntryDisplayName(entity, entryNumber);
        // The cache lives with the validator, so several types for the same entity number load the
        // metadata only once.
        Map<String, Boolean> fieldMustInputMap = mustInputMap.computeIfAbsent(entityNumber, key -> ContractTypeHelper.getMustInputFields(entityNumber));
        for (DynamicObject row : entry) {
            String itemKey=row.getString(itemKeySign);
            // Fields not in the metadata default to optional, so they never conflict.
            Boolean initMustInput = fieldMustInputMap.getOrDefault(itemKey, false);
            boolean mustInput = row.getBoolean(mustInputSign);
            ILocaleString itemName = row.getLocaleString(itemNameSign);
            // Only one direction is an error: mandatory in metadata but optional in the row; a row
            // may be stricter than the metadata.
            if (initMustInput && !mustInput) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s“%2$s”字段必录性与元数据设置冲突，请修改。", "ContractTypeMetaDataValidator_0", "conc-conbs"), entryName,itemName.getLocaleValue()));
            }
        }
    }

    private String getEntryDisplayName(DynamicObject entity, String entryKey) {
        String propertyDisplayName = DynamicObjectHelper.getPropertyDisplayName(entity, entryKey);
        // A missing display name becomes "", so the message shows no entry name instead of "null".
        if (propertyDisplayName == null) {
            propertyDisplayName = "";
        }
        return propertyDisplayName;
    }

}
