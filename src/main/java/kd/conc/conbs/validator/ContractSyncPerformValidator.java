/*
 * Checks and prepares the sync of a contract (entity "mscon_contract") to its performance plans
 * when the contract is submitted, audited, unaudited, unsubmitted or finished signing. The
 * overrides give the inherited sync logic the source ids, the target plan entity number from the
 * contract type, and the plan operation key for each contract operation. On submit and signfinish,
 * plans that fail the change-status or entry checks are dropped before validity begins, with
 * errors put on the source contract. A before-save function registered in the instance initializer
 * sets bill or performance status per operation. Amendment contracts skip audit, unaudit and
 * unsubmit.
 */
package kd.conc.conbs.validator;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.common.enums.PerformStatus;

/**
 * 合同同步履约计划校验器
 */
public class ContractSyncPerformValidator extends AbstractSyncPerformValidator {
    /**
     * Taken once when the validator is built, so every plan stamped by this instance gets the same
     * user.
     */
    private final Long currentUserId = RequestContext.get().getCurrUserId();
    /**
     * One timestamp per validator instance, shared by all plans updated in the same run.
     */
    private final Date now = new Date();

    @Override
    public void validate() {
        // Any other entity using this validator skips all inherited sync validation.
        if (!"mscon_contract".equals(getEntityKey())) {
            return;
        }
        super.validate();
    }

    @Override
    protected long getPerformSrcId(DynamicObject dataEntity) {
        // An amendment links to the plan of the contract it amends through amdsourcebillid; a
        // normal contract uses its own primary key.
        if (ConEntityTplHelper.isAmendmentContract(dataEntity)) {
            return dataEntity.getLong("amdsourcebillid");
        }
        return (Long) dataEntity.getPkValue();
    }

    @Override
    protected long getPerformEntrySrcId(DynamicObject row) {
        // The row's parent is the contract header; amendment rows point back to the original
        // perform entry row through amdperentrysrcid.
        if (ConEntityTplHelper.isAmendmentContract((DynamicObject) row.getParent())) {
            return row.getLong("amdperentrysrcid");
        }
        return (Long) row.getPkValue();
    }

    @Override
    protected void setPerformEntrySrcId(DynamicObject srcRow, DynamicObject targetRow) {
        // Copies amdperentrysrcid whether or not the source is an amendment.
        targetRow.set("performentrysrcid", srcRow.getLong("amdperentrysrcid"));
    }

    @Override
    protected String getPerformEntityNumber(DynamicObject dataEntity) {
        // The target plan entity number depends on the contract type in "conttype".
        return ContractTypeHelper.getPerformEntityNumber(dataEntity.getDynamicObject("conttype"));
    }

    @Override
    protected String getPerformOperationKey() {
        // Maps contract operations to plan sync operations; any other operation key yields null.
        String operateKey = getOperateKey();
        if ("submit".equals(operateKey)) {
            return "syncsubmit";
        }
        if ("audit".equals(operateKey)) {
            return "syncaudit";
        }
        if ("unaudit".equals(operateKey)) {
            return "syncunaudit";
        }
        if ("unsubmit".equals(operateKey)) {
            return "syncunsubmit";
        }
        if ("signfinish".equals(operateKey)) {
            return "changevalid";
        }
        return null;
    }

    /**
     * 合同提交及执行完成促发变更时,开始生效前校验
     */
    @Override
    protected void beginOfValid(Map<String, Map<Long, DynamicObject>> conPerformEntities){
        String operateKey = getOperateKey();
        // Only submit and signfinish start validity, so the other operations keep every plan.
        if(!"submit".equals(operateKey) && !"signfinish".equals(operateKey)){
            return;
        }
        // Because of the short-circuit ||, a plan that fails the status check never reaches the
        // entry check, so it gets only the status error.
        for (Map.Entry<String, Map<Long, DynamicObject>> mapEntry : conPerformEntities.entrySet()) {
            mapEntry.getValue().entrySet()
                    .removeIf(entry -> !validStatus(entry.getValue()) || !validPerformEntry(entry.getValue()));
        }
    }

    @Override
    protected void changeField(DynamicObject sourceEntity, DynamicProperty sourceProperty, DynamicObject targetEntity, DynamicProperty targetProperty) {
        // The source may be a performentry row, in which case its parent header decides whether
        // this is an amendment.
        boolean isSupplementContract = ConEntityTplHelper.isAmendmentContract("performentry".equals(sourceEntity.getDynamicObjectType().getName()) ? (DynamicObject)sourceEntity.getParent() : sourceEntity);

        // 补充协议的单据编号、名称不赋值
        if(isSupplementContract && ("billno".equals(sourceProperty.getName())
                || "billname".equals(sourceProperty.getName()))){
            return;
        }

        // 非补充协议不传履约分录
        if(!isSupplementContract && "performentry".equals(targetEntity.getDynamicObjectType().getName())){
            return;
        }
        // 补充协议影响收款时若是新增行 需根据付款时点带出正确的收款时点
        if(isSupplementContract && "paynode".equals(targetProperty.getName()) && isNewRow(sourceEntity)){
            // The pay node of an added row is reloaded through getBaseDataFromCache, keyed by the
            // row's performstagetype and the node's primary key; a null node is written as null.
            DynamicObject srcPayNode = (DynamicObject) sourceProperty.getValueFast(sourceEntity);
            if(srcPayNode != null) {
                srcPayNode = getBaseDataFromCache(sourceEntity.getString("performstagetype"), (Long) srcPayNode.getPkValue());
            }
            targetEntity.set(targetProperty.getName(), srcPayNode);
            // 更新是否预付款字段
            ConPerformTplHelper.updateIsPrePay(targetEntity);
        }else {
            // Every other field, and pay nodes of rows that are not new, use the inherited copy.
            super.changeField(sourceEntity, sourceProperty, targetEntity, targetProperty);
        }

    }

    @Override
    protected boolean skip(ExtendedDataEntity extendedDataEntity) {
        // 审核、反审核、反提交时，补充协议不影响履约
        boolean isSupplementContract = ConEntityTplHelper.isAmendmentContract(extendedDataEntity.getDataEntity());
        String operateKey = getOperateKey();
        // Returns true only for amendments under audit, unaudit or unsubmit; amendments are still
        // processed on submit and signfinish.
        return isSupplementContract && ("audit".equals(operateKey)
                || "unaudit".equals(operateKey) || "unsubmit".equals(operateKey));
    }

    /**
     * 判断是否为补充协议影响的新增行
     *
     * @param sourceEntity 变更单履约分录
     * @return 是否为新增行
     */
    private boolean isNewRow(DynamicObject sourceEntity){
        // Change type "A" marks a row added by the amendment.
        return "performentry".equals(sourceEntity.getDynamicObjectType().getName()) && "A".equals(sourceEntity.getString("perentrychangetype"));
    }

    /**
     * 校验源单状态
     */
    private boolean validStatus(DynamicObject performEntity){
        ExtendedDataEntity srcExtendedEntity = getSrcExtendedEntity(performEntity);
        // 补充协议履约单校验状态
        if(srcExtendedEntity != null && ConEntityTplHelper.isAmendmentContract(srcExtendedEntity.getDataEntity())){
            String changeStatus = performEntity.getString("changestatus");
            // A plan with change status "B" cannot take another change, so it is rejected and the
            // source contract gets the error.
            if("B".equals(changeStatus)){
                this.addErrorMessage(srcExtendedEntity, ResManager.loadKDString("下游履约单处于变更中，不允许变更。",
                        "ContractSyncPerformValidator_0", "conc-conbs"));
                return false;
            }else {
                return true;
            }
        }
        // 普通父履约计划 直接返回true
        return true;
    }

    /**
     * 校验源单付款和收款分录
     */
    private boolean validPerformEntry(DynamicObject performEntity){
        ExtendedDataEntity srcExtendedEntity = getSrcExtendedEntity(performEntity);
        if(srcExtendedEntity != null && ConEntityTplHelper.isAmendmentContract(srcExtendedEntity.getDataEntity())){
            // An empty message list passes; otherwise every message is added to the source
            // contract and the plan is rejected.
            List<String> messages = ConPerformTplHelper.validPerformEntry4Change(performEntity);
            if(messages.isEmpty()){
                return true;
            }else {
                for (String message : messages) {
                    this.addErrorMessage(srcExtendedEntity, message);
                }
                return false;
            }
        }
        return true;
    }

    private void updatePerformStatus(Map<String, List<DynamicObject>> performEntityMap) {
        for (Map.Entry<String, List<DynamicObject>> entry : performEntityMap.entrySet()) {
            // Removes every plan for which the single-plan overload returns true, that is, plans
            // it leaves unchanged.
            entry.getValue().removeIf(this::updatePerformStatus);
        }
    }

    private boolean updatePerformStatus(DynamicObject performEntity) {
        String statusKey = "billstatus";
        String operateKey = getOperateKey();
        String billStatus = performEntity.getString(statusKey);
        // 补充协议履约单不随合同操作更改状态
        ExtendedDataEntity extendedEntity = getSrcExtendedEntity(performEntity);
        // A plan with no source extended entity is treated as belonging to a normal contract.
        boolean isSupplementContract = extendedEntity != null && ConEntityTplHelper.isAmendmentContract(extendedEntity.getDataEntity());
        if(isSupplementContract){
            // 补充协议执行完成时更新履约状态
            if("signfinish".equals(operateKey)){
                // An amendment's plan changes only on signfinish, when the helper recomputes its
                // performance status.
                ConPerformTplHelper.updatePerformStatus(new DynamicObject[]{performEntity});
                return false;
            }
            // 其它操作不需要修改
            return true;
        }
        switch (operateKey) {
            case "submit":
                // 提交时暂存状态改为已提交，并记录修改时间、修改人
                if ("A".equals(billStatus)) {
                    performEntity.set(statusKey, "B");
                    performEntity.set("lastupdatetime", now);
                    performEntity.set("lastupdateuser_id", currentUserId);
                }
                return false;
            case "audit":
                // 审核时更新审核状态、审核时间、审核人
                if (!"C".equals(billStatus)) {
                    performEntity.set(statusKey, "C");
                    performEntity.set("auditdate", now);
                    performEntity.set("auditor_id", currentUserId);

                    return false;
                }
                break;
            case "unaudit":
                // 反审核时状态改为暂存，并清空审核时间、审核人
                if (!"A".equals(billStatus)) {
                    // Unaudit returns any non-"A" plan to "A" and clears the audit data; a plan
                    // already in "A" is removed from the list.
                    performEntity.set(statusKey, "A");
                    performEntity.set("auditdate", null);
                    performEntity.set("auditor", null);
                    return false;
                }
                break;
            case "unsubmit":
                // 反提交时状态改为暂存
                if (!"A".equals(billStatus)) {
                    performEntity.set(statusKey, "A");
                    return false;
                }
                break;
            case "signfinish":
                // 合同执行完成时履约状态改为履约中，并按表头更新分录状态
                performEntity.set("performstatus", PerformStatus.PERFORMING.getValue());
                ConPerformTplHelper.updateEntryStatusByHead(performEntity);
                return false;
            default:
                break;
        }
        // Reached for unknown operations and for plans already in the target status.
        return true;
    }

    {
        // 注册保存前的履约状态更新
        addBeforeSaveFunction(this::updatePerformStatus);
    }
}
