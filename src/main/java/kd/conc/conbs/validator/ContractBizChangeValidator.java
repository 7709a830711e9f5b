/*
 * Stops a contract change while any downstream performance document created from that contract is
 * itself in the changing state. Bills are grouped by the performance entity that their contract
 * type resolves to. Each group is queried once by source bill id, and every changing row is mapped
 * back through srcbillid to the bill that receives the error. Bills whose contract type gives no
 * performance entity are not checked.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.common.enums.ChangeStatusEnum;

/**
 * 主合同变更校验下游的处于变更中的单据
 */
public class ContractBizChangeValidator extends AbstractValidator {

    /**
     * Only conttype is requested, because it is the one field read to resolve the performance
     * entity.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = new HashSet<>();
        properties.add("conttype");
        return properties;
    }

    @Override
    public void validate() {
        // 存放需要查询履约跟踪单的合同id, 根据履约单据实体名分组
        Map<String, List<Long>> performQueryIdMap = new HashMap<>(4);
        // 存放查询出的执行单对应的合同数据
        Map<Long, ExtendedDataEntity> idMap = new HashMap<>(this.dataEntities.length << 1);

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            String performEntityNumber = ContractTypeHelper.getPerformEntityNumber(entity.getDynamicObject("conttype"));
            if (StringUtils.isEmpty(performEntityNumber)) {
                continue;
            }
            Long contractId = (Long) entity.getPkValue();
            // 需要查找执行单据的id
            List<Long> queryContractIds = performQueryIdMap.computeIfAbsent(performEntityNumber, key -> new ArrayList<>());
            queryContractIds.add(contractId);
            // idMap lets each queried row find its bill directly through srcbillid, with no second
            // scan of dataEntities.
            idMap.put(contractId, extendedDataEntity);
        }

        // No bill has a performance entity, so no query is issued.
        if (performQueryIdMap.isEmpty()) {
            return;
        }
        ExtendedDataEntity validatedDataEntity;
        String message  = ResManager.loadKDString("下游履约单处于变更中，不允许变更。", "ContractBizChangeValidator_0", "conc-conbs", new Object[0]);
        Map<String, List<DynamicObject>> performEntityMap = queryPerformEntities(performQueryIdMap);
        for (List<DynamicObject> performEntities : performEntityMap.values()) {
            for (DynamicObject performEntity : performEntities) {
                String changeStatus = performEntity.getString("changestatus");
                // 判断是否处于变更中
                if (ChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
                    validatedDataEntity = idMap.get(performEntity.getLong("srcbillid"));
                    // The null check skips any row whose srcbillid has no bill in idMap.
                    if (validatedDataEntity != null) {
                        // Each changing downstream row adds its own message, so a bill with two
                        // changing rows gets two errors.
                        this.addErrorMessage(validatedDataEntity, message);
                    }
                }
            }
        }
    }

    /**
     * 按履约实体批量查询履约单
     * @param performQueryIdMap 履约实体名, 查询的合同id
     * @return 查询的合同对应的执行单结果
     */
    private Map<String, List<DynamicObject>> queryPerformEntities(Map<String, List<Long>> performQueryIdMap) {
        Map<String, List<DynamicObject>> queryData = new HashMap<>(4);
        for (Map.Entry<String, List<Long>> entry : performQueryIdMap.entrySet()) {
            String key = entry.getKey();
            // One in-query is built per entity. For example, two bills resolving to entity X and
            // one resolving to Y give two queries.
            QFilter filter = new QFilter("srcbillid", "in", entry.getValue());
            DynamicObjectCollection performEntities = QueryServiceHelper.query(key,
                    "id,billno,changestatus,srcbillid",
                    filter.toArray());
            // Entities that return no rows are left out, so the caller only sees non-empty lists.
            if (performEntities == null || performEntities.isEmpty()) {
                continue;
            }
            queryData.put(key, performEntities);
        }
        return queryData;
    }
}
