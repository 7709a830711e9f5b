/*
 * Pushes a batch of source documents into one target document type through BotpHelper and collects
 * failures per source primary key. The constructor indexes the sources by primary key, and
 * addCustomParam fills an optional parameter map. autoPush runs the batch push and hands the
 * conversion result to autoAudit. Because autoPush passes false, only conversion errors are
 * recorded. The submit, audit and delete path in invokeOperation maps its errors back to source
 * keys through convertTargetIdMapToSourceIdMap. All errors build up in errorMessageMap, which
 * getErrorMessageMap returns directly.
 */
package kd.conc.conbs.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.conc.conbs.business.helper.BotpHelper;

/**
 * 自动下推服务
 * <p>
 * 将源单批量下推生成目标单，下推失败时可通过 {@link #getErrorMessageMap()} 获取各源单的错误信息。
 */
public class AutoPushService {

    /**
     * 原始单据集合
     */
    private final Map<Long, DynamicObject> sourceEntities;

    /**
     * 目标单标识
     */
    private final String targetEntityNumber;

    /**
     * 错误信息 Map
     */
    private final Map<Long, String> errorMessageMap = new HashMap<>();

    /**
     * 自定义下推参数
     */
    private final Map<String, String> customParams = new HashMap<>();

    /**
     * 构造函数
     * 
     * @param sourceEntities     原始单据集合
     * @param targetEntityNumber 目标单标识
     */
    public AutoPushService(List<DynamicObject> sourceEntities, String targetEntityNumber) {
	// Each primary key is cast to Long. Collectors.toMap throws IllegalStateException if two
	// sources share a key, so the input list must hold distinct documents.
	this.sourceEntities =
	    sourceEntities.stream().collect(Collectors.toMap(entity -> (Long)entity.getPkValue(), entity -> entity));
	this.targetEntityNumber = targetEntityNumber;
    }

    /**
     * 添加下推自定参数,可添加多个不同的
     * 
     * @param key key
     * @param value value
     */
    public void addCustomParam(String key, String value) {
	// A repeated key replaces the earlier value.
	this.customParams.put(key, value);
    }

    /**
     * 自动下推单据，此操作调用后如果下推失败，可以从 {@link #getErrorMessageMap()} 中获取错误信息
     */
    public void autoPush() {
	// With no custom parameters the shorter batchPush overload is used. Either way the indexed
	// sources are copied into a new list.
	if (customParams.isEmpty()) {
	    this.autoAudit(BotpHelper.batchPush(new ArrayList<>(sourceEntities.values()), targetEntityNumber), false);
	} else {
	    this.autoAudit(
	        BotpHelper.batchPush(new ArrayList<>(sourceEntities.values()), targetEntityNumber, customParams), false);
	}
    }

    /**
     * 获取自动下推过程中出现的错误
     * 
     * @return 错误信息 Map，对应关系为 原始单主键|错误信息
     */
    public Map<Long, String> getErrorMessageMap() {
	return this.errorMessageMap;
    }

    /**
     * 处理下推结果，需要时对目标单自动提交并审核，操作失败则删除下推的目标单
     *
     * @param convertResult 转换结果
     * @param autoAudit     是否自动提交审核
     */
    private void autoAudit(ConvertOperationResult convertResult, boolean autoAudit) {

	// A null conversion result records no error and leaves the map unchanged.
	if (convertResult == null) {
	    return;
	}

	if (!convertResult.isSuccess()) {
	    // Conversion errors are merged into the shared map, and a key already present is
	    // overwritten.
	    this.errorMessageMap.putAll(BotpHelper.analyzeConvertResult(convertResult));
	    return;
	}

	// autoPush always passes false, so a successful conversion ends here.
	if (!autoAudit) {
	    return;
	}

	// The created target ids are used as the operation targets, and their upstream links are
	// collected for translating errors.
	Set<Object> targetEntityIds = convertResult.getTargetBillIds();

	// The map goes from target key to source key. convertTargetIdMapToSourceIdMap uses it to
	// report errors under source documents.
	Map<Long, Long> relationMap =
		BotpHelper.getUpRelationMap(this.targetEntityNumber,
		    targetEntityIds.stream().map(id -> (Long)id).toArray(Long[]::new));

	// 先提交 后审核
	Map<Long, String> submitResult = this.invokeOperation(targetEntityIds, "submit");

	// Audit runs only when submit returned no error map, so failed targets are never audited.
	if (!submitResult.isEmpty()) {
	    // 存在提交失败
	    this.convertTargetIdMapToSourceIdMap(relationMap, submitResult);
	} else {
	    // If audit fails, its errors are also keyed by target and translated the same way.
	    this.convertTargetIdMapToSourceIdMap(relationMap, this.invokeOperation(targetEntityIds, "audit"));
	}
    }

    /**
     * 调用操作
     *
     * @param targetEntityIds 目标单主键集合
     * @param operationKey    操作标识
     * @return 目标单主键与错误信息的对应关系，操作成功时为空
     */
    private Map<Long, String> invokeOperation(Set<Object> targetEntityIds, String operationKey) {
	// All variables are set as the string "true" on a fresh option for each operation call.
	final OperateOption option = OperateOption.create();

	option.setVariableValue("ishasright", "true");
	option.setVariableValue("strictvalidation", "true");
	option.setVariableValue("ignoreValidation", "true");
	option.setVariableValue("oriOperationKey", "true");
	option.setVariableValue("autopush", "true");

	// The whole target set is operated on in one call.
	OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey, this.targetEntityNumber,
	    targetEntityIds.toArray(), option);

	// On success the caller gets an immutable empty map, which is how autoAudit detects success.
	if (operationResult.isSuccess()) {
	    return Collections.emptyMap();
	}

	List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();

	// The capacity is double the error count, for example 3 errors give 6.
	Map<Long, String> idMessageMap = new HashMap<>(allErrorInfo.size() << 1);

	for (IOperateInfo errorInfo : allErrorInfo) {
	    // Several errors for the same target key keep only the last message.
	    idMessageMap.put((Long)errorInfo.getPkValue(), errorInfo.getMessage());
	}

	// After any keyed error, every target in the batch is deleted, including those that passed.
	if (!idMessageMap.isEmpty()) {
	    // 删除下推的目标单
	    OperationServiceHelper.executeOperate("backgrounddelete", this.targetEntityNumber, targetEntityIds.toArray(),
		OperateOption.create());
	}

	// A failed result with no error entries returns an empty map and triggers no delete.
	return idMessageMap;
    }

    /**
     * 将目标单 Id 和结果 Map 的关系转换为源单 Id 和结果 Map 的关系
     *
     * @param relationMap           目标单主键与源单主键的对应关系
     * @param targetOperationResult 目标单操作结果
     */
    private void convertTargetIdMapToSourceIdMap(Map<Long, Long> relationMap,
        Map<Long, String> targetOperationResult) {

	// 获取目标单名称
	final String billNoKey = "billno";
	// The target type's display name and bill number label are read once for all messages.
	MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.targetEntityNumber);
	String targetEntityDisplayName = mainType.getDisplayName().getLocaleValue();
	IDataEntityProperty billNoProperty = mainType.findProperty(billNoKey);
	// If the target type has no billno property, the label is an empty string.
	String billNoDisplayName = billNoProperty == null ? "" : billNoProperty.getDisplayName().getLocaleValue();
	// 单据编号名称“源单编号”，生成下游“目标单名称”发生错误：错误信息
	final String messageTemp =
	    ResManager.loadKDString("%1$s“%2$s”，生成下游“%3$s”发生错误：%4$s", "AutoPushService_0", "conc-conbs");
	DynamicObject sourceEntity;

	for (Map.Entry<Long, String> entry : targetOperationResult.entrySet()) {
	    // Targets with no upstream link, or links to documents outside this batch, are skipped
	    // silently.
	    final Long sourceId = relationMap.get(entry.getKey());

	    if (sourceId == null) {
		continue;
	    }

	    sourceEntity = sourceEntities.get(sourceId);

	    if (sourceEntity == null) {
		continue;
	    }

	    // The four arguments fill %1$s to %4$s: bill number label, source bill number, target type
	    // name and error text. The message is stored under the source key and replaces any earlier
	    // entry.
	    this.errorMessageMap.put(sourceId, String.format(messageTemp, billNoDisplayName,
		sourceEntity.getString(billNoKey), targetEntityDisplayName, entry.getValue()));
	}
    }
}
