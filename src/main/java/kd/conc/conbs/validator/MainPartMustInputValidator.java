/*
 * Reports each missing required party field on contract records and, for records that pass,
 * requires at least one signing organization. The constructors fill mainPartKeys with pctype,
 * partc, pdtype and partd, so preparePropertys also requests them. validate first builds a
 * display-name map per contract type in one batched load of mscon_type, then for each record
 * isInput checks the fields chosen by mainpartamount, and isExistOrg runs only when all of them
 * are filled. Labels fall back to entity metadata when the type supplies none, and the
 * perform-control constructor always uses that fallback.
 */
package kd.conc.conbs.validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 * 主体信息必录校验器
 */
public class MainPartMustInputValidator extends AbstractValidator {

    /**
     * Insertion order fixes the order in which missing-field errors are added when mainpartamount
     * is 3.
     */
    private final Set<String> mainPartKeys = new LinkedHashSet<>(8);
    /**
     * Keeps the entity metadata per entity key so the fallback label lookup fetches it once; a
     * null result is not stored by computeIfAbsent and is fetched again next time.
     */
    private final Map<String, MainEntityType> mainEntityTypeCache = new HashMap<>(8);
    /**
     * Set only by the one-argument constructor; when true no type query runs and all labels come
     * from entity metadata.
     */
    private boolean isPerformControl;

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>();
        fields.add("conttype");
        fields.add("mainpartamount");
        fields.addAll(this.mainPartKeys);
        return fields;
    }

    @Override
    public void validate() {
        this.validMustInput();
    }

    /**
     * 校验字段-主体X是否必录
     */
    private void validMustInput() {
        // 缓存主体字段的显示名称
        Map<Long, Map<String, String>> mainPartDisplayNameMap = this.prepareMainPartDisplayNameMap();
        // %s receives the field label, so a label Party C gives 请填写“Party C”。
        String mustInputMessageTemp =
            ResManager.loadKDString("请填写“%s”。", "MainPartMustInputValidator_0", "conc-conbs", new Object[0]);
        String orgExistMessage = ResManager.loadKDString("主体信息中至少选择一个签署组织，请修改。",
            "MainPartMustInputValidator_1", "conc-conbs", new Object[0]);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            // 主体信息已录入时才校验签署组织
            if (this.isInput(extendedDataEntity, mainPartDisplayNameMap, mustInputMessageTemp)) {
                this.isExistOrg(extendedDataEntity, orgExistMessage);
            }
        }
    }

    /**
     * 校验字段-是否存在签署组织
     *
     * @param extendedDataEntity 当前的单据
     * @param orgExistMessage 错误消息-orgExistMessage
     * @return 当前单据是否存在签署组织
     */
    private boolean isExistOrg(ExtendedDataEntity extendedDataEntity, String orgExistMessage) {
        DynamicObject conEntity = extendedDataEntity.getDataEntity();
        // The four party-type fields are passed to the helper, whose result alone decides the
        // error.
        boolean isExistOrg = ConEntityTplHelper.existOrgMainPartType(conEntity, "patype", "pbtype", "pctype", "pdtype");
        if (!isExistOrg) {
            this.addErrorMessage(extendedDataEntity, orgExistMessage);
        }

        return isExistOrg;
    }

    /**
     * 校验字段-是否为必录，是则提示校验结果
     *
     * @param extendedDataEntity 当前的单据
     * @param mainPartDisplayNameMap 动态字段-其显示名称集合
     * @param mustInputMessageTemp 错误消息模板-mustInputMessageTemp
     * @return 当前单据是否存在主体X信息
     */
    private boolean isInput(ExtendedDataEntity extendedDataEntity,
        Map<Long, Map<String, String>> mainPartDisplayNameMap, String mustInputMessageTemp) {
        DynamicObject conEntity = extendedDataEntity.getDataEntity();
        DynamicObject conType = conEntity.getDynamicObject("conttype");
        String mainPartAmount = conEntity.getString("mainpartamount");
        boolean isInput = true;
        // Value 2 checks pctype and partc, 3 checks all four keys; any other value, null included,
        // checks nothing and leaves isInput true, so the organization check still runs.
        if ("2".equals(mainPartAmount)) {
            String displayNamePcType = this.getDisplayName(mainPartDisplayNameMap, conType, "pctype");
            // A null label skips the check, for example when the record has no contract type or
            // the key is not a property of the entity.
            if (displayNamePcType != null) {
                // Plain assignment is enough because isInput starts true; the later &= calls still
                // run checkMustInput, so every missing field is reported.
                isInput = this.checkMustInput(extendedDataEntity, String.format(mustInputMessageTemp, displayNamePcType),
                    conEntity.get("pctype"));
            }
            String displayNamePartC = this.getDisplayName(mainPartDisplayNameMap, conType, "partc");
            if (displayNamePartC != null) {
                isInput &=
                    this.checkMustInput(extendedDataEntity, String.format(mustInputMessageTemp, displayNamePartC),
                        conEntity.get("partc"));
            }
        } else if ("3".equals(mainPartAmount)) {
            for (String mainPartKey : this.mainPartKeys) {
                String displayName = this.getDisplayName(mainPartDisplayNameMap, conType, mainPartKey);
                if (displayName != null) {
                    isInput &= this.checkMustInput(extendedDataEntity, String.format(mustInputMessageTemp, displayName),
                        conEntity.get(mainPartKey));
                }
            }
        }
        return isInput;
    }

    /**
     * 获取字段显示名称
     * 
     * @param mainPartDisplayNameMap 动态字段-其显示名称集合
     * @param conType 合同类型
     * @param key 当前动态字段的key值
     * @return 字段显示名称
     */
    private String getDisplayName(Map<Long, Map<String, String>> mainPartDisplayNameMap, DynamicObject conType,
        String key) {
        if (conType == null) {
            return null;
        }
        Map<String, String> displayNameMap = mainPartDisplayNameMap.get((Long)conType.getPkValue());
        String displayName = null;
        if (displayNameMap != null) {
            displayName = displayNameMap.get(key);
        }
        // 默认显示字段名称
        if (StringUtils.isEmpty(displayName)) {
            String entityKey = this.getEntityKey();
            MainEntityType mainEntityType = this.mainEntityTypeCache.computeIfAbsent(entityKey, EntityMetadataCache::getDataEntityType);
            if (mainEntityType != null) {
                IDataEntityProperty property = mainEntityType.findProperty(key);
                if (property != null) {
                    displayName = property.getDisplayName().getLocaleValue();
                }
            }
        }
        return displayName;
    }

    /**
     * 准备合同类型的主体X显示名称信息
     */
    private Map<Long, Map<String, String>> prepareMainPartDisplayNameMap() {
        // One id per record, 0L for records without a type, so a single load covers the whole
        // batch.
        List<Long> conTypeIds = Arrays.stream(this.getDataEntities())
            .map(extendedDataEntity -> this.getConTypeId(extendedDataEntity.getDataEntity()))
            .collect(Collectors.toList());
        DynamicObject[] queryData = this.queryFieldDisplayName(conTypeIds);
        if (queryData == null) {
            return Collections.emptyMap();
        }
        // 绩效调用时获取的是字段的默认名称
        if (this.isPerformControl) {
            return Collections.emptyMap();
        }
        Map<Long, Map<String, String>> displayNameMap = new HashMap<>(queryData.length << 1);
        for (DynamicObject conType : queryData) {
            // Types with no rows or no non-empty label are left out of the map, which makes
            // getDisplayName fall back to metadata for them.
            DynamicObjectCollection treeEntry = conType.getDynamicObjectCollection("treeentryentity");
            if (treeEntry == null || treeEntry.isEmpty()) {
                continue;
            }
            Map<String, String> itemMap = new HashMap<>(treeEntry.size() << 1);
            for (DynamicObject row : treeEntry) {
                String displayName = this.getDisplayName(row);
                if (StringUtils.isNotEmpty(displayName)) {
                    itemMap.put(row.getString("itemkey"), displayName);
                }
            }
            if (!itemMap.isEmpty()) {
                displayNameMap.put((Long)conType.getPkValue(), itemMap);
            }
        }
        return displayNameMap;
    }

    private DynamicObject[] queryFieldDisplayName(List<Long> conTypeIds) {
        if (conTypeIds.isEmpty()) {
            return null;
        }
        if (this.isPerformControl) {
            return null;
        }
        // Selects types by id whose tree rows have mustinput equal to '0' and an itemkey among
        // mainPartKeys; a null return makes the caller use an empty map.
        QFilter filter = new QFilter("id", "in", conTypeIds).and("treeentryentity.mustinput", "=", '0')
            .and("treeentryentity.itemkey", "in", this.mainPartKeys);
        return BusinessDataServiceHelper.load("mscon_type", "id,treeentryentity.itemkey,treeentryentity.itemname,treeentryentity.displayname", filter.toArray());
    }

    /**
     * The displayname wins over itemname; an empty result keeps the row out of the map.
     */
    private String getDisplayName(DynamicObject row) {
        String displayName = this.getLocaleValue(row, "displayname");
        if (StringUtils.isEmpty(displayName)) {
            displayName = this.getLocaleValue(row, "itemname");
        }
        return displayName;
    }

    private String getLocaleValue(DynamicObject entity, String key) {
        ILocaleString localeString = entity.getLocaleString(key);
        return localeString == null ? null : localeString.getLocaleValue();
    }

    private Long getConTypeId(DynamicObject dataEntity) {
        DynamicObject conType = dataEntity.getDynamicObject("conttype");
        if (conType == null) {
            // 0L keeps the id list free of nulls; records without a type are skipped later by
            // getDisplayName.
            return 0L;
        }
        return (Long)conType.getPkValue();
    }

    private boolean checkMustInput(ExtendedDataEntity extendedDataEntity, String message, Object value) {
        // A missing value adds the given message and returns false, so callers can combine results
        // with &=.
        boolean isNull = CommonUtils.isNull(value);
        if (isNull) {
            this.addErrorMessage(extendedDataEntity, message);
        }
        return !isNull;
    }

    public MainPartMustInputValidator() {
        this.mainPartKeys.add("pctype");
        this.mainPartKeys.add("partc");
        this.mainPartKeys.add("pdtype");
        this.mainPartKeys.add("partd");
    }

    public MainPartMustInputValidator(boolean isPerformControl) {
        this.isPerformControl = isPerformControl;
        this.mainPartKeys.add("pctype");
        this.mainPartKeys.add("partc");
        this.mainPartKeys.add("pdtype");
        this.mainPartKeys.add("partd");
    }

}
