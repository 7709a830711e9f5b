/*
 * Pushes a changed contract's values onto its existing performance bills, runs a check operation
 * on them, and reports failures back on the contract. validate() first caches pay-node base data,
 * then groups the contracts by target bill type, loads each type's bills through srcbillid, copies
 * mapped fields and entry rows onto them, and runs the after-load callbacks. It then executes the
 * operation for each bill type and records which bills passed. save() and updateContractStatus()
 * read only those recorded successes, so they must run after validate(). srcIdEntityMap, filled
 * during validate(), links every loaded bill back to its contract for error messages and
 * callbacks.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.business.helper.DynamicObjectHelper;
import kd.conc.conbs.business.helper.OutPerformHelper;
import kd.conc.conbs.business.helper.PerformAmountHelper;
import kd.conc.conbs.common.enums.ChangeTypeEnum;

/**
 * 同步合同对应履约的校验
 */
public abstract class AbstractSyncPerformValidator extends AbstractValidator {

    /**
     * Map keys used in each performCheckResult entry; getSucceedConPerform reads them back with
     * the same keys.
     */
    private static final String KEY_ENTITY_NUMBER = "entityNumber";
    private static final String KEY_ENTITY = "entity";
    private static final String KEY_SUCCESS = "success";
    /**
     * Regex for a literal dot, used to split "entry.field" mapping names into segments.
     */
    private static final String SPLITER = "\\.";

    /**
     * key-履约单属性，value-数据源属性
     */
    protected final Map<String, String> propertyMappings = new HashMap<>(16);

    /**
     * 履约单校验结果
     */
    private final List<Map<String, Object>> performCheckResult = new ArrayList<>();

    /**
     * 合同属性缓存
     */
    private final Map<DynamicObjectType, Map<String, DynamicProperty>> sourcePropertyMap = new HashMap<>(8);
    /**
     * 履约单属性缓存
     */
    private final Map<DynamicObjectType, Map<String, DynamicProperty>> targetPropertyMap = new HashMap<>(8);

    /**
     * 履约单数据加载后执行的方法
     */
    private final List<Consumer<DynamicObject>> afterLoadDataFunction = new ArrayList<>();

    /**
     * 履约单保存前的方法
     */
    private final List<Consumer<Map<String, List<DynamicObject>>>> beforeSaveFunction = new ArrayList<>();

    /**
     * Keyed by base-data entity name, then by primary key; cachePayNode fills it and
     * getBaseDataFromCache reads it.
     */
    private final Map<String, Map<Long, DynamicObject>> baseDataCache = new HashMap<>(16);

    /**
     * Source contract id to its validated entity; rebuilt at the start of buildPerformEntities, so
     * any lookup before that finds no map.
     */
    private Map<Long, ExtendedDataEntity> srcIdEntityMap;

    public void validate() {
        cacheBaseData();
        // 构造履约单实体对象Map，key-履约单编码，value-相应的履约单Map（key-履约单id，value-履约单）
        Map<String, Map<Long, DynamicObject>> conPerformEntities = buildPerformEntities();
        // 校验合同履约
        validConPerform(conPerformEntities);
    }

    /**
     * Returns null for a null or zero id, an empty key, an entity name that was never cached, or
     * an id that was not loaded.
     */
    public DynamicObject getBaseDataFromCache(String baseDataKey, Long id) {
        if (id == null || id == 0L || StringUtils.isEmpty(baseDataKey)) {
            return null;
        }
        Map<Long, DynamicObject> baseDataMap = baseDataCache.get(baseDataKey);
        if (baseDataMap == null) {
            return null;
        }
        return baseDataMap.get(id);
    }

    /**
     * 添加履约属性和数据源属性映射
     * 属性名中含有“.”时视为分录字段，取最后一段作为字段名
     *
     * @param performProperty 履约单属性
     * @param srcProperty 数据源属性
     */
    public void addChangePropertyMapping(String performProperty, String srcProperty) {
        // A later call with the same perform property replaces the earlier source property.
        propertyMappings.put(performProperty, srcProperty);
    }

    public Set<String> getSrcEntityProperties(){
        // Distinct, non-null source property names; an empty mapping table gives an empty set.
        return propertyMappings.values().stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }

    public ExtendedDataEntity getSrcExtendedEntity(DynamicObject performEntity){
        // Uses the bill's srcbillid; gives null when that contract was skipped or not in this
        // batch.
        return srcIdEntityMap.get(performEntity.getLong("srcbillid"));
    }

    /**
     * 在履约单数据加载到内存后执行的方法
     * @param function 入参是履约单对象
     */
    public final void addAfterLoadDataFunction(Consumer<DynamicObject> function){
        afterLoadDataFunction.add(function);
    }

    public List<Consumer<DynamicObject>> getAfterLoadDataFunction(){
        // Returns the live list, so callers can add to or reorder the callbacks directly.
        return afterLoadDataFunction;
    }

    /**
     * 在保存履约单前执行的方法
     * 入参是履约单对象map，key-履约单编码，value-履约单分类后的对象列表
     * @param function 方法
     */
    public final void addBeforeSaveFunction(Consumer<Map<String, List<DynamicObject>>> function){
        beforeSaveFunction.add(function);
    }

    public List<Consumer<Map<String, List<DynamicObject>>>> getBeforeSaveFunction(){
        return beforeSaveFunction;
    }

    public void save(){
        // Only bills whose check operation succeeded in validConPerform are saved, one save call
        // per bill type.
        Map<String, List<DynamicObject>> performEntityMap = getSucceedConPerform();
        beforeOfSave(performEntityMap);
        for (List<DynamicObject> performEntity : performEntityMap.values()){
            if (performEntity == null || performEntity.isEmpty()){
                continue;
            }
            // Types with no successful bills are skipped so no empty save call is made.
            SaveServiceHelper.save(performEntity.toArray(new DynamicObject[0]));
        }
    }

    public void updateContractStatus(){
        // Collects the successful bills of every type into one array for a single status update.
        Map<String, List<DynamicObject>> performEntityMap = getSucceedConPerform();
        List<DynamicObject> performPlanBillList = new ArrayList<>(8);
        for (Map.Entry<String, List<DynamicObject>> entry : performEntityMap.entrySet()){
            performPlanBillList.addAll(entry.getValue());
        }
        DynamicObject[] performPlanBills = performPlanBillList.toArray(new DynamicObject[0]);
        ConPerformTplHelper.updateContractStatus(performPlanBills);
    }

    /**
     * 获取履约的源合同
     * @param dataEntity 源合同的数据实体
     * @return 源合同id
     */
    protected abstract long getPerformSrcId(DynamicObject dataEntity);

    /**
     * 获取履约单子单据体对应的源数据id
     * @param row 源数据子单据体的行
     * @return 源数据id
     */
    protected abstract long getPerformEntrySrcId(DynamicObject row);

    /**
     * Writes the source row's identity onto a newly added bill row, so later syncs can match the
     * row through performentrysrcid.
     */
    protected abstract void setPerformEntrySrcId(DynamicObject srcRow, DynamicObject performRow);

    /**
     * 获取履约目标单据
     * @param dataEntity 源合同的数据实体
     * @return 目标单据编码
     */
    protected abstract String getPerformEntityNumber(DynamicObject dataEntity);

    /**
     * 获取校验方法
     * @return 校验方法编码
     */
    protected abstract String getPerformOperationKey();

    /**
     * 校验开始前执行的方法
     * @param conPerformEntities 履约单对象
     */
    protected void beginOfValid(Map<String, Map<Long, DynamicObject>> conPerformEntities){

    }

    /**
     * 同步字段数据
     * @param targetEntity 目标实体
     * @param targetProperty 目标属性
     * @param sourceEntity 来源对象
     * @param sourceProperty 来源属性
     */
    protected void changeField(DynamicObject sourceEntity, DynamicProperty sourceProperty,
                               DynamicObject targetEntity, DynamicProperty targetProperty){
        // Default copy uses the raw property value with no conversion; subclasses override this
        // for fields that need translating.
        targetEntity.set(targetProperty.getName(), sourceProperty.getValueFast(sourceEntity));
    }

    protected boolean skip(ExtendedDataEntity extendedDataEntity){
        // Default processes every entity; a skipped entity never enters srcIdEntityMap, so it gets
        // no bills and no error messages.
        return false;
    }

    /**
     * 保存前回调
     * @param performEntityMap 履约实体map
     */
    private void beforeOfSave(Map<String, List<DynamicObject>> performEntityMap){
        // Callbacks run in registration order, so the constructor's changeDeleteRow runs before
        // anything a subclass adds.
        beforeSaveFunction.forEach(function -> function.accept(performEntityMap));
    }

    /**
     * 校验合同履约
     * @param conPerformEntities 履约单对象
     */
    private void validConPerform(Map<String, Map<Long, DynamicObject>> conPerformEntities) {
        // Subclasses see the fully synced bills here, before any operation runs.
        beginOfValid(conPerformEntities);

        // %1$s takes the bill type's display name and %2$s the operation's message.
        String messageTemp = ResManager.loadKDString("%1$s校验不通过：%2$s", "AbstractSyncPerformValidator_0", "conc-conbs", new Object[0]);
        // 校验
        for (Map.Entry<String, Map<Long, DynamicObject>> entry : conPerformEntities.entrySet()){
            String key = entry.getKey();
            Map<Long, DynamicObject> performMap = entry.getValue();
            // Types with no loaded bills are skipped, which also guarantees the iterator().next()
            // call below has an element.
            if (performMap == null || performMap.isEmpty()){
                continue;
            }
            List<DynamicObject> performs = new ArrayList<>(performMap.values());
            // The operation runs on the in-memory synced bills; nothing is saved at this step.
            OperationResult result = OperationServiceHelper.executeOperate(getPerformOperationKey(),
                    key, performs.toArray(new DynamicObject[0]), OperateOption.create());
            // 成功的单据
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds != null){
                for (Object successPkId : successPkIds){
                    Map<String, Object> successPerformInfo = new HashMap<>(8);
                    successPerformInfo.put(KEY_SUCCESS, Boolean.TRUE);
                    successPerformInfo.put(KEY_ENTITY_NUMBER, key);
                    // The primary keys must be Long, because the map is keyed by the Long ids that
                    // updatePerformEntities stored.
                    successPerformInfo.put(KEY_ENTITY, performMap.get((Long)successPkId));
                    performCheckResult.add(successPerformInfo);
                }
            }
            // 失败的原因
            MainEntityType dataEntityType = (MainEntityType) performMap.values().iterator().next().getDataEntityType();
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : allErrorOrValidateInfo){
                DynamicObject performEntity = performMap.get((Long)operateInfo.getPkValue());
                // Each failure is traced from the bill's srcbillid to the contract that produced
                // it, and the message is attached there.
                long contractId = performEntity.getLong("srcbillid");
                ExtendedDataEntity extendedDataEntity = srcIdEntityMap.get(contractId);
                if (extendedDataEntity != null){
                    addErrorMessage(extendedDataEntity, String.format(messageTemp,
                            dataEntityType.getDisplayName().getLocaleValue(), operateInfo.getMessage()));
                }
            }
        }


    }

    private void cacheBaseData(){
        // Only pay nodes are preloaded.
        cachePayNode();
    }

    /**
     * 缓存付款节点数据
     */
    private void cachePayNode(){
        // Groups pay-node ids by the entity name stored in each row's performstagetype, so each
        // entity can be loaded in one call.
        Map<String, Set<Long>> payNodeIdMap = new HashMap<>(8);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObjectCollection performEntry = extendedDataEntity.getDataEntity()
                    .getDynamicObjectCollection("performentry");
            if (performEntry == null){
                continue;
            }
            for (DynamicObject row : performEntry){
                // Only rows with change type "A" are collected; rows of other change types are
                // skipped.
                if (!"A".equals(row.getString("perentrychangetype"))){
                    continue;
                }
                String performStageType = row.getString("performstagetype");
                if (StringUtils.isEmpty(performStageType)){
                    continue;
                }
                DynamicObject performStage = row.getDynamicObject("performstage");
                if (performStage == null){
                    continue;
                }
                // Stage types and ids come from the contract rows, so a set removes duplicate ids
                // within one entity name.
                payNodeIdMap.computeIfAbsent(performStageType, key -> new HashSet<>(16))
                        .add((Long)performStage.getPkValue());
            }
        }

        for (Map.Entry<String, Set<Long>> mapEntry : payNodeIdMap.entrySet()){
            String payNodeEntityName = mapEntry.getKey();
            // Loads every id of one entity name in a single call; the result is keyed by primary
            // key.
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(mapEntry.getValue().toArray(),
                    payNodeEntityName);
            if (loadFromCache == null || loadFromCache.isEmpty()){
                continue;
            }
            // Capacity is twice the loaded count, so the map does not resize while it is filled.
            Map<Long, DynamicObject> baseDataMap = baseDataCache.computeIfAbsent(payNodeEntityName, key -> new HashMap<>(loadFromCache.size() << 1));
            loadFromCache.forEach((k, v) -> {
                // Puts each loaded object into the cache under its Long key; a duplicate key
                // replaces the earlier object.
                DynamicObject object = baseDataMap.put((Long)k, v);
            });
        }
    }

    /**
     * 构造履约单对象
     * 跳过无需处理或没有源合同id的数据
     * @return 构造后对象，key-履约单编码，value-相应履约单Map(key-履约单id，value-履约单)
     */
    private Map<String, Map<Long, DynamicObject>> buildPerformEntities(){
        // Sized at twice the batch so adding every contract never triggers a resize.
        srcIdEntityMap = new HashMap<>(dataEntities.length << 1);
        Map<String, List<Long>> queryConditionMap = new HashMap<>(4);
        for (ExtendedDataEntity extendedDataEntity : dataEntities){
            if (skip(extendedDataEntity)){
                continue;
            }
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long performSrcId = getPerformSrcId(dataEntity);
            // Contracts with no source id have no bills to look up and are left out of every later
            // step.
            if (performSrcId == 0L){
                continue;
            }
            // The contract is registered even when it has no target type, so errors can still map
            // back to it; if two contracts share a source id, the later one wins.
            srcIdEntityMap.put(performSrcId, extendedDataEntity);
            String performEntityNumber = getPerformEntityNumber(dataEntity);
            if (StringUtils.isEmpty(performEntityNumber)){
                continue;
            }
            // Source ids are grouped per target bill type; for example, contracts 11 and 12 both
            // targeting one type give that type's key the list [11, 12], which becomes one query.
            List<Long> contractIds = queryConditionMap.computeIfAbsent(performEntityNumber, key -> new ArrayList<>());
            contractIds.add(performSrcId);
        }

        Map<String, Map<Long, DynamicObject>> conPerformMap = new HashMap<>(queryConditionMap.size() << 1);
        Map<String, MainEntityType> performEntityTypeMap = new HashMap<>(8);
        for (Map.Entry<String, List<Long>> entry : queryConditionMap.entrySet()){
            String key = entry.getKey();
            // Resolves the entity type from the metadata cache, queries that type's bills by
            // source id, then syncs them.
            Map<Long, DynamicObject> performEntityMap = updatePerformEntities(queryConPerform(performEntityTypeMap.computeIfAbsent(key,
                            EntityMetadataCache::getDataEntityType),
                    entry.getValue()));
            // A type with no matching bills is left out of the result entirely.
            if (performEntityMap == null){
                continue;
            }
            conPerformMap.put(key, performEntityMap);
        }
        return conPerformMap;
    }

    /**
     * 更新履约实体，包括履约单中的符合映射关系的属性和子单据体
     * @param queryConPerforms 履约单数据实体
     * @return 更新后的履约单Map，key-履约单id，value-履约单
     */
    private Map<Long, DynamicObject> updatePerformEntities(DynamicObject[] queryConPerforms){
        if (queryConPerforms == null || queryConPerforms.length == 0){
            // Null signals buildPerformEntities to leave this bill type out of the result.
            return null;
        }
        Map<Long, DynamicObject> performEntityMap = new HashMap<>(queryConPerforms.length << 1);
        for (DynamicObject queryConPerform : queryConPerforms){
            ExtendedDataEntity extendedDataEntity = getSrcExtendedEntity(queryConPerform);
            // Sync runs before the after-load callbacks, so the amount and margin recalculations
            // see the copied values.
            dataSync(extendedDataEntity.getDataEntity(), queryConPerform);
            afterLoadDataFunction.forEach(function -> function.accept(queryConPerform));
            // Bills are keyed by Long primary key; validConPerform relies on this to match success
            // ids and error infos.
            performEntityMap.put((Long)queryConPerform.getPkValue(), queryConPerform);
        }
        return performEntityMap;
    }

    /**
     * 数据同步
     * @param srcEntity 源数据
     * @param performEntity 履约单
     */
    private void dataSync(DynamicObject srcEntity, DynamicObject performEntity){
        // Collects every mapping that names an entry field on either side, to be applied row by
        // row after the header fields.
        Map<String, String> entryMappings = new HashMap<>(propertyMappings.size() << 1);
        for (Map.Entry<String, String> mapping : propertyMappings.entrySet()){
            String sourceField = mapping.getValue();
            String targetField = mapping.getKey();
            if (StringUtils.isEmpty(sourceField) || StringUtils.isEmpty(targetField)){
                continue;
            }
            String[] sourceSplit = sourceField.split(SPLITER);
            String[] targetSplit = targetField.split(SPLITER);
            // Only when neither side contains a dot is the field copied header to header here.
            if (sourceSplit.length == 1 && targetSplit.length == 1){
                changeField(srcEntity, sourceField, performEntity, targetField);
            }else {
                entryMappings.put(targetField, sourceField);
            }
        }

        if (entryMappings.isEmpty()){
            return;
        }

        DynamicObjectCollection srcPerformEntry = srcEntity.getDynamicObjectCollection("performentry");
        DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection("performentry");
        // An empty collection is used when the bill has no performentry, so the lookup map below
        // can still be built.
        if (performEntry == null){
            performEntry = new DynamicObjectCollection();
        }
        // Rows with a zero source id are not indexed; Collectors.toMap throws
        // IllegalStateException if two rows share a source id.
        Map<Long, DynamicObject> srcIdPerformRowMap = performEntry.stream()
                .filter(row -> row.getLong("performentrysrcid") != 0L)
                .collect(Collectors.toMap(row -> row.getLong("performentrysrcid"), row -> row));
        // With no source rows, only header fields have been synced.
        if (srcPerformEntry == null || srcPerformEntry.isEmpty()){
            return;
        }
        for (DynamicObject row : srcPerformEntry){
            String changeType = row.getString("perentrychangetype");
            if (ChangeTypeEnum.isUpdate(changeType)){
                // Update rows copy values only into a bill row with the same source id; an update
                // with no match changes nothing.
                DynamicObject performRow = srcIdPerformRowMap.get(getPerformEntrySrcId(row));
                if (performRow != null){
                    changeRow(srcEntity, row, performEntity, performRow, entryMappings);
                }
            }else if (ChangeTypeEnum.isCancel(changeType)){
                DynamicObject performRow = srcIdPerformRowMap.get(getPerformEntrySrcId(row));
                if (performRow != null){
                    // Cancelled rows are only marked here; changeDeleteRow removes them just
                    // before save.
                    performRow.set("perentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                }
            }else {
                // 其他情况视为新增行
                DynamicObject newRow = genNewRow(performEntry);
                setPerformEntrySrcId(row, newRow);
                changeRow(srcEntity, row, performEntity, newRow, entryMappings);
            }
        }


    }

    private DynamicObject genNewRow(DynamicObjectCollection performEntry){
        DynamicObject newRow = performEntry.addNew();
        // New rows are marked as updates, so they are not removed as cancelled and match by source
        // id on later syncs.
        newRow.set("perentrychangetype", ChangeTypeEnum.UPDATE.getValue());
        return newRow;
    }

    private void deleteRows(DynamicObjectCollection performEntry){
        // Removes every row marked as cancelled, whatever its other values.
        performEntry.removeIf(row -> ChangeTypeEnum.isCancel(row.getString("perentrychangetype")));
    }

    private Map<String, List<DynamicObject>> getSucceedConPerform(){
        // Keeps only successful check entries and groups their bills by bill type, keeping the
        // order they were recorded in.
        return performCheckResult.stream()
                .filter(info -> Boolean.TRUE.equals(info.get(KEY_SUCCESS)))
                .collect(Collectors.groupingBy(info -> (String) info.get(KEY_ENTITY_NUMBER),
                        Collectors.mapping(info -> (DynamicObject) info.get(KEY_ENTITY), Collectors.toList())));
    }


    /**
     * 同步字段数据
     * @param srcEntity 源数据
     * @param sourceField 数据源字段
     * @param performEntity 履约单
     * @param targetField 履约单字段
     */
    private void changeField(DynamicObject srcEntity, String sourceField, DynamicObject performEntity, String targetField){
        DynamicObjectType sourceEntityType = srcEntity.getDynamicObjectType();
        DynamicObjectType targetEntityType = performEntity.getDynamicObjectType();
        // Properties are cached per entity type and field name. A name that resolves to
        // null is not cached and is looked up again each time.
        DynamicProperty sourceProperty = sourcePropertyMap.computeIfAbsent(sourceEntityType, type-> new HashMap<>(32)).computeIfAbsent(sourceField, key-> sourceEntityType.getProperty(sourceField));
        DynamicProperty targetProperty = targetPropertyMap.computeIfAbsent(targetEntityType, type-> new HashMap<>(32)).computeIfAbsent(targetField, key-> targetEntityType.getProperty(targetField));
        // A name missing on either type is ignored and nothing is copied.
        if (sourceProperty == null || targetProperty == null){
            return;
        }
        changeField(srcEntity, sourceProperty, performEntity, targetProperty);
    }

    /**
     * 同步行数据
     * @param srcEntity 数据源数据
     * @param srcRow 数据源行
     * @param performEntity 履约实体
     * @param performRow 履约行
     * @param entryMappings 子单据体属性映射关系
     */
    private void changeRow(DynamicObject srcEntity, DynamicObject srcRow, DynamicObject performEntity, DynamicObject performRow, Map<String, String> entryMappings){
        for (Map.Entry<String, String> mapping : entryMappings.entrySet()){
            String[] targetSplit = mapping.getKey().split(SPLITER);
            String[] sourceSplit = mapping.getValue().split(SPLITER);
            // A side with no dot reads from or writes to the header, otherwise the row, always
            // using the last segment; for example, "performentry.amount" to "amount" copies a row
            // field onto a header field.
            changeField(sourceSplit.length == 1 ? srcEntity : srcRow, sourceSplit[sourceSplit.length - 1],
                    targetSplit.length == 1 ? performEntity : performRow, targetSplit[targetSplit.length - 1]);
        }
    }

    /**
     * 查询合同履约单
     * @param performEntityType 履约单数据实体类型
     * @param srcIds 履约单对应源id列表
     * @return 合同履约单数据
     */
    private DynamicObject[] queryConPerform(MainEntityType performEntityType, List<Long> srcIds){
        // First fetches only the ids of bills whose srcbillid is in the list, then loads those
        // bills in full.
        DynamicObjectCollection ids = QueryServiceHelper.query(performEntityType.getName(),"id",
                new QFilter("srcbillid", "in", srcIds)
                        .toArray());
        if (ids == null || ids.isEmpty()){
            // Null is passed on, and updatePerformEntities treats it as no bills found.
            return null;
        }
        return BusinessDataServiceHelper.load(ids.stream()
                .map(row -> row.getLong("id")).toArray(), performEntityType);
    }

    /**
     * Default callbacks are registered here, so they run ahead of any that subclass constructors
     * add.
     */
    public AbstractSyncPerformValidator(){
        // Recalculates entry amounts from totals first, then margin, in that order for each loaded
        // bill.
        addAfterLoadDataFunction(PerformAmountHelper::updatePerformEntryByTotalAllAmount);
        addAfterLoadDataFunction(this::updateMarginAmount);
        addBeforeSaveFunction(this::changeDeleteRow);
    }

    private void changeDeleteRow(Map<String, List<DynamicObject>> performEntityMap){
        for (List<DynamicObject> performEntities : performEntityMap.values()){
            for (DynamicObject performEntity : performEntities){
                DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection("performentry");
                if (performEntry == null || performEntry.isEmpty()){
                    continue;
                }
                deleteRows(performEntry);
                // Row sequence numbers are renumbered after removal so the remaining rows have
                // consecutive numbers.
                DynamicObjectHelper.updateEntrySeq(performEntry);
            }
        }
    }

    /**
     * 支出履约单计算保证金金额
     * @param performEntity 履约单
     */
    private void updateMarginAmount(DynamicObject performEntity){
        // Margin is recalculated only for bills of the mscon_performplanout type; every other type
        // is left as it is.
        if("mscon_performplanout".equals(performEntity.getDynamicObjectType().getName())){
            OutPerformHelper.calcMarginAmount(performEntity);
        }
    }

}
