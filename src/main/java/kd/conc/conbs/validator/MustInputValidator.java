/*
 * Checks that contracts carry the fields their contract type marks as required, beyond those the
 * entity metadata already requires. preparePropertys loads the contract types bound to the current
 * bill entity and, through getConTypeMustInputFields, the extra field keys to load. validate then
 * rejects contracts without a type, rejects types that belong neither to this entity nor to one in
 * its inherit path, and checks the remaining required fields on every header, entry and subentry
 * row of each contract. The fields entityAllConTypeIdSet, conTypeMustInputFieldMap and
 * isPerformControl carry state from preparePropertys into validate.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.DynamicObjectHelper;

public class MustInputValidator extends AbstractValidator {

    /**
     * Maps an enabled language number to its display name, so an error can name the languages a
     * multi-language field is missing.
     */
    private final Map<String, String> enableLangName = new HashMap<>(16);
    /**
     * Caches metadata ids by entity number, so isInherit looks up each entity at most once per
     * validator.
     */
    private final Map<String, String> entityMetaDataIdMap = new HashMap<>(16);
    /**
     * When true and no cached map exists, getConTypeMustInputFields returns an empty map instead
     * of querying. It is set by the constructor argument, or by getEntityAllConTypeIdSet when any
     * contract type is bound to this entity.
     */
    private boolean isPerformControl;
    /**
     * Ids of contract types whose category entity is the current bill entity. When it is
     * non-empty, validContractType accepts exactly these ids without querying.
     */
    private Set<Object> entityAllConTypeIdSet;
    /**
     * Result of getConTypeMustInputFields cached in preparePropertys; later calls trim it to the
     * requested ids instead of querying again.
     */
    private Map<Object, Map<String, String>> conTypeMustInputFieldMap;

    /**
     * 准备需要校验的属性
     *
     * @return 需要校验的属性标识
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>();
        fields.add("conttype");
        entityAllConTypeIdSet = getEntityAllConTypeIdSet();
        // When the set is non-empty, getEntityAllConTypeIdSet has just set isPerformControl, so
        // the call below takes its empty-map branch and adds no field keys. It still stores a
        // non-null map that validate reuses.
        if (!entityAllConTypeIdSet.isEmpty()) {
            conTypeMustInputFieldMap = getConTypeMustInputFields(entityAllConTypeIdSet);
            for (Map.Entry<Object, Map<String, String>> entry : conTypeMustInputFieldMap.entrySet()) {
                // The union of required field keys across all types is requested together with
                // conttype.
                fields.addAll(entry.getValue().keySet());
            }
        }
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Holds pks of contracts that already have an error, so that later steps skip them.
        Set<Object> skipIds = new HashSet<>(extendedDataEntities.length << 1);
        // Maps a contract type pk to the pks of the contracts using it; for example, contracts 1
        // and 2 of type 7 give {7=[1, 2]}.
        Map<Object, List<Object>> conTypeIdMap = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject contract = extendedDataEntity.getDataEntity();
            DynamicObject conType = contract.getDynamicObject("conttype");
            if (conType == null) {
                String conTypeDisplayName = DynamicObjectHelper.getPropertyDisplayName(contract, "conttype");
                this.addErrorMessage(extendedDataEntity, String
                        .format(ResManager.loadKDString("请选择%s。", "MustInputValidator_0", "conc-conbs"), conTypeDisplayName));
                // Skipping here keeps validContractType from reading a type that is missing.
                skipIds.add(contract.getPkValue());
                continue;
            }
            conTypeIdMap.computeIfAbsent(conType.getPkValue(), key -> new ArrayList<>()).add(contract.getPkValue());
        }
        // Every contract lacked a type, so nothing is left to check.
        if (conTypeIdMap.isEmpty()) {
            return;
        }

        // 校验支持的合同类型
        Set<Object> filteredConTypeIds = this.validContractType(conTypeIdMap.keySet(), skipIds);
        // 查询必填字段和字段标题，key是：合同类型主档id，值是：必填字段和标题
        Map<Object, Map<String, String>> conTypeMustInputFields = this.getConTypeMustInputFields(filteredConTypeIds);
        // 校验
        this.validMustInput(conTypeMustInputFields, conTypeIdMap, skipIds);

    }

    /**
     * Builds a map from contract type id to the entity number the type applies to. It then accepts
     * each unskipped contract whose type maps to the current entity, or to an entity in its
     * inherit path. Other contracts get an error and join skipIds, which validMustInput honors.
     * Returns the accepted type ids.
     */
    private Set<Object> validContractType(Set<Object> contractTypeIds, Set<Object> skipIds) {
        String name = this.validateContext.getBillEntityType().getName();
        // 查询合同类型的所属单据
        Map<Long, String> conTypeIdMap;
        // Without the preloaded set, each type's entity number is read from the database.
        if (this.entityAllConTypeIdSet == null || this.entityAllConTypeIdSet.isEmpty()) {
            QFilter filter = new QFilter("id", "in", contractTypeIds);
            DynamicObjectCollection conTypes = QueryServiceHelper
                    .query("mscon_type", "id,performtype.performentity.number,category.entity.number",
                            filter.toArray());
            if (conTypes == null) {
                conTypeIdMap = Collections.emptyMap();
            } else {
                conTypeIdMap = conTypes.stream().collect(Collectors
                        .toMap(conType -> conType.getLong("id"), conType -> getConTypeEntityNumber(conType, name)));
            }
        } else {
            // Every preloaded type maps to the current entity. A contract whose type is outside
            // this set gets null below and is rejected.
            conTypeIdMap = entityAllConTypeIdSet.stream().collect(Collectors.toMap(id -> (Long) id, id -> name));
        }
        // 判断是否属于当前实体或继承
        Set<Object> filteredIds = new HashSet<>(contractTypeIds.size() << 1);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject contract = dataEntity.getDataEntity();
            Object contractId = contract.getPkValue();
            if (skipIds.contains(contractId)) {
                continue;
            }
            // conttype is non-null here because contracts without it were added to skipIds in
            // validate. The cast assumes a Long pk.
            Long conTypeId = (Long) contract.getDynamicObject("conttype").getPkValue();
            String entityName = conTypeIdMap.get(conTypeId);
            if (name.equals(entityName) || this.isInherit(entityName)) {
                filteredIds.add(conTypeId);
            } else {
                skipIds.add(contractId);
                String conTypeDisplayName = DynamicObjectHelper.getPropertyDisplayName(contract, "conttype");
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("请选择适用于当前合同实体的“%s”。", "MustInputValidator_1", "conc-conbs"),
                        conTypeDisplayName));
            }
        }
        return filteredIds;
    }

    /**
     * An empty or null entity number never counts as inherited. Otherwise the method returns true
     * when that entity's metadata id appears in the bill entity's inherit path.
     */
    private boolean isInherit(String entityName) {
        if (StringUtils.isEmpty(entityName)) {
            return false;
        } else {
            return this.validateContext.getBillEntityType().getInheritPath()
                    .contains(this.getMetaDataIdFromCache(entityName));
        }
    }

    private String getMetaDataIdFromCache(String entityName) {
        return this.entityMetaDataIdMap
                .computeIfAbsent(entityName, key -> MetadataDao.getIdByNumber(entityName, MetaCategory.Entity));
    }

    /**
     * Prefers the category entity when it equals the current entity. Otherwise it falls back to
     * the perform entity, or to "" when none is set, which isInherit treats as not inherited.
     */
    private String getConTypeEntityNumber(DynamicObject conType, String entityName) {
        String conEntityNumber = conType.getString("category.entity.number");
        if (entityName.equals(conEntityNumber)) {
            return conEntityNumber;
        }
        String performEntityNumber = conType.getString("performtype.performentity.number");
        return performEntityNumber == null ? "" : performEntityNumber;
    }

    /**
     * For each contract type and each of its unskipped contracts, resolves every required field
     * key on the bill entity and finds the header or entry table that holds it. It then validates
     * that field on all rows of that contract in that table.
     */
    private void validMustInput(Map<Object, Map<String, String>> mustInputFieldMap,
                                Map<Object, List<Object>> conTypeIdMap, Set<Object> skipIds) {
        MainEntityType billEntityType = this.validateContext.getBillEntityType();
        // key:合同ID_实体名，值：extendedDataEntity，每个extendedDataEntity是一张子表的一行数据或主表数据
        Map<String, List<ExtendedDataEntity>> idExtDataEntityMap = this.prepareExtendedDataEntity();
        for (Map.Entry<Object, Map<String, String>> entry : mustInputFieldMap.entrySet()) {
            List<Object> contractIds = conTypeIdMap.get(entry.getKey());
            // This is null when the map holds a type that no contract in this batch uses.
            if (contractIds == null) {
                continue;
            }
            for (Object contractId : contractIds) {
                if (skipIds.contains(contractId)) {
                    continue;
                }
                // 校验字段
                for (Map.Entry<String, String> itemMap : entry.getValue().entrySet()) {
                    IDataEntityProperty property = billEntityType.findProperty(itemMap.getKey());
                    // Keys configured on the type but absent from this bill entity are ignored.
                    if (property == null) {
                        continue;
                    }
                    String entityKey = property.getParent().getName();
                    List<ExtendedDataEntity> extendedDataEntities = idExtDataEntityMap
                            .get(contractId + "_" + entityKey);
                    if (extendedDataEntities == null) {
                        // This contract has no rows in that table, for example an empty entry, so
                        // there is nothing to check.
                        continue;
                    }
                    String displayName = itemMap.getValue();
                    for (ExtendedDataEntity extendedDataEntityRow : extendedDataEntities) {
                        this.validateFldValue(extendedDataEntityRow, property, displayName);
                    }
                }
            }
        }
    }

    /**
     * Regroups the context's rows, which are keyed by entity key, into lists keyed by bill pk plus
     * "_" plus entity key. validMustInput can then pick one contract's rows in one table.
     */
    private Map<String, List<ExtendedDataEntity>> prepareExtendedDataEntity() {
        Map<String, List<ExtendedDataEntity>> extDataEntityMap = this.validateContext.getExtendedDataEntitySet()
                .getExtDataEntityMap();
        Map<String, List<ExtendedDataEntity>> idExtDataEntityMap = new HashMap<>(16);
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : extDataEntityMap.entrySet()) {
            for (ExtendedDataEntity extendedDataEntity : entry.getValue()) {
                idExtDataEntityMap
                        .computeIfAbsent(extendedDataEntity.getBillPkId() + "_" + entry.getKey(),
                                key -> new ArrayList<>())
                        .add(extendedDataEntity);
            }
        }
        return idExtDataEntityMap;
    }

    private Set<Object> getEntityAllConTypeIdSet() {
        String entityKey = this.validateContext.getBillEntityType().getName();
        DynamicObjectCollection typeIds = QueryServiceHelper
                .query("mscon_type", "id,category.entity.number",
                        new QFilter("category.entity.number", "=", entityKey).toArray());
        // When nothing matches, isPerformControl is left unchanged and an immutable empty set is
        // returned.
        if (typeIds == null || typeIds.isEmpty()) {
            return Collections.emptySet();
        }
        // Any match turns on isPerformControl, which makes getConTypeMustInputFields skip its
        // query when no cached map exists.
        this.isPerformControl = true;
        return typeIds.stream().map(conType -> conType.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Checks one field on one row and adds an error when the value is missing. Properties that do
     * not implement IValidatorHanlder are not checked.
     */
    private void validateFldValue(ExtendedDataEntity dataEntity, IDataEntityProperty prop, String displayName) {
        if (prop instanceof IValidatorHanlder) {
            Object fldValue;
            if (prop instanceof BasedataProp) {
                Object baseDataValue = dataEntity.getValue(prop.getName());
                // Base data is judged by the pk of the referenced object, so an unset reference
                // gives null.
                fldValue = baseDataValue == null ? null : ((DynamicObject) baseDataValue).getPkValue();
            } else {
                fldValue = dataEntity.getValue(prop.getName());
            }
            // A multi-language value is checked per language. Other values, including a
            // multi-language property whose value is not an OrmLocaleValue, go to the property's
            // value comparator.
            if (prop instanceof MuliLangTextProp && fldValue instanceof OrmLocaleValue) {
                OrmLocaleValue fldLocalValue = (OrmLocaleValue) fldValue;
                List<String> mustInputLanList = this.validateContext.getMustInputLang();
                // The names of missing languages are joined with a full-width comma into one
                // message.
                StringJoiner joiner = new StringJoiner("，", "", "");
                for (String lan : mustInputLanList) {
                    // Required languages count as missing when null or empty. The current
                    // language below is checked the same way, and only if it is not already in
                    // the required list.
                    if (StringUtils.isEmpty(fldLocalValue.get(lan))) {
                        joiner.add(this.enableLangName.get(lan));
                    }
                }
                String defaultLan = Lang.get().toString();
                if (!mustInputLanList.contains(defaultLan) && StringUtils.isEmpty(fldLocalValue.get(defaultLan))) {
                    joiner.add(this.enableLangName.get(defaultLan));
                }
                // Only a non-empty list of missing languages produces an error.
                if (joiner.length() > 0) {
                    this.addErrorMessage(dataEntity, this.buildErrMessage(dataEntity, prop, joiner.toString(), displayName));
                }
            } else if (((IValidatorHanlder) prop).getValueComparator().compareValue(fldValue)) {
                String content = this.buildErrMessage(dataEntity, prop, displayName);
                this.addErrorMessage(dataEntity, content);
            }
        }
    }

    /**
     * Picks one of three message shapes by where the field lives. A subentry row names the parent
     * entry row and the subentry row, an entry row names the entry row, and a header field names
     * only the field. Row indexes are 0-based, so getRowIndex 0 prints as row 1.
     */
    private String buildErrMessage(ExtendedDataEntity extDataEntity, IDataEntityProperty prop, String displayName) {
        LocaleString localeString = prop.getDisplayName();
        // The display name configured on the contract type wins; otherwise the property's display
        // name is used, or its key when that is null.
        if (StringUtils.isEmpty(displayName)) {
            displayName = localeString == null ? prop.getName() : localeString.toString();
        }
        IDataEntityType parent = prop.getParent();
        if (parent instanceof SubEntryType) {
            IDataEntityType parentParent = parent.getParent();
            return String.format(
                    ResManager.loadKDString("请填写“%1$s”第%2$s行“%3$s”第%4$s行“%5$s”。", "MustInputValidator_2",
                            "conc-conbs"), parentParent.getDisplayName().toString(), extDataEntity.getRowIndex() + 1,
                    parent.getDisplayName().toString(), extDataEntity.getSubRowIndex() + 1, displayName);
        } else if (parent instanceof EntryType) {
            return String
                    .format(ResManager.loadKDString("请填写“%1$s”第%2$s行“%3$s”。", "MustInputValidator_3", "conc-conbs"),
                            parent.getDisplayName().toString(), extDataEntity.getRowIndex() + 1, displayName);
        } else {
            return String.format(ResManager.loadKDString("请填写“%s”", "MustInputValidator_4", "conc-conbs"),
                    displayName);
        }
    }

    /**
     * Uses the same three shapes as the other buildErrMessage, with the joined missing language
     * names as the last argument.
     */
    private String buildErrMessage(ExtendedDataEntity extDataEntity, IDataEntityProperty prop, String mustInputLan, String displayName) {
        LocaleString localeString = prop.getDisplayName();
        if (StringUtils.isEmpty(displayName)) {
            displayName = localeString == null ? prop.getName() : localeString.toString();
        }
        IDataEntityType parent = prop.getParent();
        if (parent instanceof SubEntryType) {
            IDataEntityType parentParent = parent.getParent();
            return String.format(ResManager.loadKDString("请填写“%1$s”第%2$s行“%3$s”第%4$s行“%5$s”的“%6$s”值。", "MustInputValidator_5",
                    "conc-conbs"), parentParent.getDisplayName().toString(), extDataEntity.getRowIndex() + 1,
                parent.getDisplayName().toString(), extDataEntity.getSubRowIndex() + 1, displayName, mustInputLan);
        } else if (parent instanceof EntryType) {
            return String.format(
                ResManager.loadKDString("请填写“%1$s”第%2$s行“%3$s”的“%4$s”值。", "MustInputValidator_6",
                    "conc-conbs"), parent.getDisplayName().toString(), extDataEntity.getRowIndex() + 1, displayName,
                mustInputLan);
        } else {
            return String.format(ResManager.loadKDString("请填写“%1$s”的“%2$s”值。", "MustInputValidator_7",
                "conc-conbs"), displayName, mustInputLan);
        }
    }

    private void prepareEnableLangMap() {
        // The emptiness check keeps later calls from querying the enabled languages again.
        if (this.enableLangName.isEmpty()) {
            List<EnabledLang> enabledLangList = InteServiceHelper.getEnabledLang();
            for (EnabledLang enabledLang : enabledLangList) {
                String enableNumber = enabledLang.getNumber();
                this.enableLangName.put(enableNumber, enabledLang.getName());
            }
        }
    }

    /**
     * Returns, per contract type id, the field keys the type marks required while the entity
     * metadata does not, with their configured display names.
     */
    private Map<Object, Map<String, String>> getConTypeMustInputFields(Set<Object> conTypeIds) {
        if (this.conTypeMustInputFieldMap != null) {
            // Trims the cached map in place, so it also stays trimmed for any later call.
            this.conTypeMustInputFieldMap.entrySet().removeIf(entry -> !conTypeIds.contains(entry.getKey()));
            return this.conTypeMustInputFieldMap;
        }
        Map<Object, Map<String, String>> conTypeMustInputFieldMap = new HashMap<>(conTypeIds.size() << 1);
        // With isPerformControl on and no cache, no contract-type field rules apply.
        if (this.isPerformControl) {
            return Collections.emptyMap();
        }
        // 查询合同类型中的必填字段

        QFilter qFilter = new QFilter("id", "in", conTypeIds)
                .and(new QFilter("treeentryentity.mustinput", "=", Boolean.TRUE)
                        .or("treeentryentity.itemtype", "=", "FIELDAP"));

        String selectProperties = "id,treeentryentity.itemname,treeentryentity.itemkey,treeentryentity.displayname,treeentryentity.mustinput";
        String fieldPrefix = "treeentryentity.";
        DynamicObjectCollection conTypes = QueryServiceHelper
                .query("mscon_type", selectProperties, qFilter.toArray());
        if (conTypes == null || conTypes.isEmpty()) {
            return conTypeMustInputFieldMap;
        }

        Map<String, Boolean> metaDataMustInputFields = ContractTypeHelper
                .getMustInputFields(this.validateContext.getEntityNumber());
        // 取必填项字段
        for (DynamicObject conType : conTypes) {
            String itemKey = conType.getString(fieldPrefix + "itemkey");
            if (itemKey == null) {
                continue;
            }
            Boolean isMustInput = metaDataMustInputFields.get(itemKey);
            // Keys unknown to the metadata are skipped.
            if (isMustInput == null) {
                continue;
            }
            // Only fields required by the contract type alone are kept. For example, metadata
            // false with a type row true keeps the key, while metadata true, or a type row false,
            // drops it.
            if (!isMustInput && conType.getBoolean(fieldPrefix + "mustinput")) {
                conTypeMustInputFieldMap
                        .computeIfAbsent(conType.get("id"),
                                key -> new LinkedHashMap<>()).put(itemKey,
                                conType.getString(fieldPrefix + "displayname"));
            }
        }
        return conTypeMustInputFieldMap;

    }

    public MustInputValidator() {
        this.prepareEnableLangMap();
    }

    /**
     * Passing true makes every field-rule lookup return an empty map, so only the contract type
     * checks remain.
     */
    public MustInputValidator(boolean isPerformControl) {
        this.isPerformControl = isPerformControl;
        this.prepareEnableLangMap();
    }
}
