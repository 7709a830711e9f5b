/*
 * Routes each operation on the contract entity template bill to work done before the transaction,
 * at its start and after it. Submit, audit, unsubmit, unaudit and signfinish register one shared
 * ContractSyncPerformValidator; submit and signfinish also load it with contract-to-performance
 * field mappings, and its save runs after those five operations. For bizfinalize and updatefile,
 * the before step puts an uploaded file into the main contract attachment row and records the
 * replaced attachment. The after step persists the page's temp files and deletes the recorded
 * attachments. Submit also sets the contract form, pushperform creates performance bills, and
 * bizunclose reopens contracts.
 */
package kd.conc.conbs.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConAttachmentHelper;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.conbs.validator.ContractSyncPerformValidator;
import kd.conc.conbs.validator.ContractUnauditValidator;
import kd.conc.conbs.validator.MainPartMustInputValidator;
import kd.conc.conbs.validator.PerformAmountValidator;

/**
 * 合同实体模板单据插件
 */
public class ConEntityTplOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(ConEntityTplOp.class);
    /**
     * Published as the option variable convertentity in initialize.
     */
    private static final String ENTITY_NAME = "mscon_entitytpl";
    /**
     * updateMainContract fills this during the before-transaction step with one map per replaced
     * attachment: attId is the old attachment pk and entryId is the main contract row pk. The
     * after-transaction step reads it to delete those attachments, so both steps must run on the
     * same plugin instance.
     */
    private final List<Map<String, Object>> toRemoveFileInfoList = new ArrayList<>();
    /**
     * A single instance is used so that the mappings added in onAddValidators, the properties it
     * asks to load and the save after the transaction all act on the same validator state.
     */
    private final ContractSyncPerformValidator syncPerformValidator = new ContractSyncPerformValidator();

    /**
     * Puts mscon_entitytpl under the option variable convertentity for the rest of this operation.
     */
    @Override
    public void initialize(InitOperationArgs e) {
        // 转化成哪种类型
        this.getOption().setVariableValue("convertentity", ENTITY_NAME);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators are chosen by operation key; any other key, such as save, bizfinalize or
        // pushperform, gets no validator from this plugin.
        String key = (String) this.operateMeta.get("key");
        if ("submit".equals(key)) {
            e.addValidator(new MainPartMustInputValidator());
            e.addValidator(new PerformAmountValidator());
            // Only submit and signfinish add field mappings before registering the validator;
            // audit, unsubmit and unaudit register it without adding any mapping here.
            this.addSyncPerformFieldMapping();
            e.addValidator(this.syncPerformValidator);
        } else if ("audit".equals(key) || "unsubmit".equals(key)) {
            e.addValidator(this.syncPerformValidator);
        } else if ("unaudit".equals(key)) {
            // For unaudit, ContractUnauditValidator is added ahead of the shared sync validator.
            e.addValidator(new ContractUnauditValidator());
            e.addValidator(this.syncPerformValidator);
        } else if ("signfinish".equals(key)) {
            this.addSyncPerformFieldMapping();
            e.addValidator(this.syncPerformValidator);
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists the fields that later steps read or write, so they are loaded on the data
        // entities.
        List<String> fieldKeys = e.getFieldKeys();
        // A null key list is replaced by a new list that is set back on the event, so the adds
        // below are not lost.
        if (fieldKeys == null) {
            fieldKeys = new ArrayList<>();
            e.setFieldKeys(fieldKeys);
        }
        String key = (String) this.operateMeta.get("key");
        if ("submit".equals(key)) {
            fieldKeys.add("contform");
            fieldKeys.add("modelcontract");
            fieldKeys.add("ispayrate");
            fieldKeys.add("istax");
            fieldKeys.add("iscomptaxrate");
            fieldKeys.add("taxrate");
            fieldKeys.add("taxrateid");
            fieldKeys.add("totaltaxamount");
            fieldKeys.add("totalamount");
            fieldKeys.add("totalallamount");
            fieldKeys.add("signtaxamount");
            fieldKeys.add("signamount");
            fieldKeys.add("signallamount");
            fieldKeys.add("uppersignallamount");
            fieldKeys.add("performrate");
            fieldKeys.add("performamount");
            fieldKeys.add("settlecurrency");
            fieldKeys.add("uppertotalallamount");
            // Also loads whatever source properties the sync validator reports that it needs.
            fieldKeys.addAll(this.syncPerformValidator.getSrcEntityProperties());
        } else if ("bizfinalize".equals(key) || "updatefile".equals(key)) {
            // The attachment entry fields are read and written by updateMainContract, and
            // modiflevel is set in beforeOfBizFinalize.
            fieldKeys.add("ismain");
            fieldKeys.add("attachment");
            fieldKeys.add("attachname");
            fieldKeys.add("uploader");
            fieldKeys.add("uploadtime");
            fieldKeys.add("modiflevel");
        } else if ("signfinish".equals(key) || "pushperform".equals(key)) {
            fieldKeys.add("performentry.id");
            fieldKeys.addAll(this.syncPerformValidator.getSrcEntityProperties());
        }
        // This block is added for every operation key, including keys without a branch above, such
        // as bizunclose, which writes contstatus and the closing fields.
        fieldKeys.add("contstatus");
        fieldKeys.add("conttype");
        fieldKeys.add("conmprop");
        fieldKeys.add("lastupdateuser");
        fieldKeys.add("lastupdatetime");
        fieldKeys.add("closereason");
        fieldKeys.add("concloser");
        fieldKeys.add("conclosedate");
        fieldKeys.add("performentry.perentrychangetype");
        fieldKeys.add("performentry.amdperentrysrcid");
        fieldKeys.add("performentry.performstagetype");
        fieldKeys.add("performentry.performstage");
        fieldKeys.add("amdsourcebillid");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The two file steps leave the entities untouched when the file option variables are
        // incomplete.
        String operationKey = e.getOperationKey();
        //合同最终化
        if ("bizfinalize".equals(operationKey)) {
            this.beforeOfBizFinalize(e.getDataEntities());
        }
        //更新
        else if ("updatefile".equals(operationKey)) {
            this.beforeOfUpdateFile(e.getDataEntities());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Submit, pushperform and bizunclose each get their own step; any other key falls through
        // to the timestamp check below.
        switch (operationKey) {
            case "submit":
                this.beginOfSubmit(e.getDataEntities());
                break;
            case "pushperform":
                this.beginOfPushPerform(e.getDataEntities());
                break;
            case "bizunclose":
                this.beginOfUnclose(e.getDataEntities());
                break;
            default:
                break;
        }
        // Save and submit also stamp the last updater and time, so submit gets both the contract
        // form update and the stamp.
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            this.updateLastUpdateTime(e.getDataEntities());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        // Bizfinalize and updatefile consume toRemoveFileInfoList, which was filled before the
        // transaction.
        if ("bizfinalize".equals(operationKey)) {
            this.afterOfBizFinalize(e.getDataEntities());
        } else if ("updatefile".equals(operationKey)) {
            this.afterOfUpdateFile(e.getDataEntities());
        } else if ("submit".equals(operationKey) || "audit".equals(operationKey) || "unaudit".equals(operationKey)
                || "unsubmit".equals(operationKey) || "signfinish".equals(operationKey)) {
            // The five keys here are the ones that registered the sync validator in
            // onAddValidators, so its save runs only after an operation it validated.
            this.syncPerformValidator.save();
        }
    }

    /**
     * Registers source-to-target property pairs on the sync validator. Contract header fields map
     * to performance bill header fields, and a null target marks a property whose change is not
     * synced. Some entry fields map to differently named targets: performcondition maps to
     * description, paynode to performstage, and the entry settleorg to the header settleorg.
     */
    private void addSyncPerformFieldMapping() {
        //合同主表 -> 履约单表头
        this.syncPerformValidator.addChangePropertyMapping("billno", "billno");
        // The contract name maps to billname on the performance bill.
        this.syncPerformValidator.addChangePropertyMapping("contractname", "billname");
        this.syncPerformValidator.addChangePropertyMapping("conttype", "conttype");
        this.syncPerformValidator.addChangePropertyMapping("totalallamount", "totalallamount");
        this.syncPerformValidator.addChangePropertyMapping("totalamount", "totalamount");
        this.syncPerformValidator.addChangePropertyMapping("totaltaxamount", "totaltaxamount");
        this.syncPerformValidator.addChangePropertyMapping("istax", "istax");
        this.syncPerformValidator.addChangePropertyMapping("project", "project");
        this.syncPerformValidator.addChangePropertyMapping("settlecurrency", "settlecurrency");
        this.syncPerformValidator.addChangePropertyMapping("settletype", "settletype");
        this.syncPerformValidator.addChangePropertyMapping("biztime", "biztime");
        this.syncPerformValidator.addChangePropertyMapping("biztimebegin", "biztimebegin");
        this.syncPerformValidator.addChangePropertyMapping("biztimeend", "biztimeend");
        this.syncPerformValidator.addChangePropertyMapping("selfposition", "selfposition");
        //主合同金额
        this.syncPerformValidator.addChangePropertyMapping("mainpartamount", "mainpartamount");
        //甲方信息
        this.syncPerformValidator.addChangePropertyMapping("patype", "patype");
        this.syncPerformValidator.addChangePropertyMapping("parta", "parta");
        //乙方信息
        this.syncPerformValidator.addChangePropertyMapping("pbtype", "pbtype");
        this.syncPerformValidator.addChangePropertyMapping("partb", "partb");
        //丙方信息
        this.syncPerformValidator.addChangePropertyMapping("pctype", "pctype");
        this.syncPerformValidator.addChangePropertyMapping("partc", "partc");
        //丁方信息
        this.syncPerformValidator.addChangePropertyMapping("pdtype", "pdtype");
        this.syncPerformValidator.addChangePropertyMapping("partd", "partd");
        //合同变更数据不同步至履约单
        this.syncPerformValidator.addChangePropertyMapping("changestatus", null);
        //计划收付数据不同步至履约单
        this.syncPerformValidator.addChangePropertyMapping("performentry.relatedconfirmamount", null);
        this.syncPerformValidator.addChangePropertyMapping("performentry.joinpayamount", null);
        this.syncPerformValidator.addChangePropertyMapping("performentry.relatedpayamount", null);
        this.syncPerformValidator.addChangePropertyMapping("performentry.joininvoiceamount", null);
        this.syncPerformValidator.addChangePropertyMapping("performentry.joinrevcfmamount", null);
        this.syncPerformValidator.addChangePropertyMapping("performentry.isprepay", null);
        //履约信息
        this.syncPerformValidator.addChangePropertyMapping("performentry.performamount", "performentry.performamount");
        this.syncPerformValidator.addChangePropertyMapping("performentry.performrate", "performentry.performrate");
        this.syncPerformValidator.addChangePropertyMapping("performentry.performdate", "performentry.performdate");
        this.syncPerformValidator.addChangePropertyMapping("performentry.performcondition", "performentry.description");
        //履约阶段  <-   收付阶段
        this.syncPerformValidator.addChangePropertyMapping("performentry.paynode", "performentry.performstage");
        //结算主体 <- 收付结算结算组织
        this.syncPerformValidator.addChangePropertyMapping("performentry.settleorg", "settleorg");

    }

    /**
     * Reads the page id from the option and hands the instance-wide removal list to
     * afterBizFinalize.
     */
    private void afterOfBizFinalize(DynamicObject[] dataEntities) {
        String entityName = this.billEntityType.getName();

        String pageId = this.getOption().getVariableValue("pageid", null);

        // The entity name is the bill type's own name and is used both to find the attachment
        // table and to remove attachments.
        this.afterBizFinalize(dataEntities, pageId, entityName, this.toRemoveFileInfoList);

    }

    /**
     * 合同最终化 事务提交后
     *
     * @param dataEntities 单据对象
     * @param pageId       页面id
     * @param entityName   实体标识
     * @param toRemoveFileInfoList 待删除文件原始数据列表
     */
    private void afterBizFinalize(DynamicObject[] dataEntities, String pageId, String entityName, List<Map<String, Object>> toRemoveFileInfoList) {
        //持久化临时文件
        if (pageId != null) {
            // Each contract's temp attachments for the page are persisted. If any call fails,
            // every entity in the batch is set back to pre-approval status and saved explicitly,
            // because this runs after the transaction, and then a business exception is thrown.
            try {
                for (DynamicObject dataEntity : dataEntities) {
                    ConAttachmentHelper.persistTempAttachmentField((Long) dataEntity.getPkValue(), pageId);
                }
            } catch (Exception e) {
                // 如果保存文件失败 合同状态重置为 预审批
                log.info("合同修订文件持久化失败", e);
                for (DynamicObject dataEntity : dataEntities) {
                    dataEntity.set("contstatus_id", ContractStatus.PRE_APPROVAL.getId());
                }
                SaveServiceHelper.save(dataEntities);
                throw new KDBizException("finalization failed!");
            }
        }

        // 删除旧文件
        String tableName = ConEntityTplHelper.getAttachmentFieldTable(entityName);
        // A null table name means no attachment-field table is known for the entity, so no old
        // file is deleted.
        if (tableName != null) {
            List<Object> attPkIds = new ArrayList<>();
            List<Object> entryIds = new ArrayList<>();
            for (Map<String, Object> attInfo : toRemoveFileInfoList) {
                Object attId = attInfo.get("attId");
                Object entryId = attInfo.get("entryId");
                // Entries lacking either id are skipped, so attPkIds and entryIds stay the same
                // length and pair up by index.
                if (attId == null || entryId == null) {
                    continue;
                }
                attPkIds.add(attId);
                entryIds.add(entryId);
            }
            // batchRemoveAtt runs only when at least one complete pair exists; for example, two
            // recorded replacements give two arrays of length two.
            if (!attPkIds.isEmpty() && !entryIds.isEmpty()) {
                AttachmentFieldServiceHelper.batchRemoveAtt(entityName, tableName, attPkIds.toArray(), entryIds.toArray(), AttachmentRemoveSource.ENTRY, false);
            }
        }
    }

    /**
     * Same inputs as afterOfBizFinalize, taken from the option and this plugin instance.
     */
    private void afterOfUpdateFile(DynamicObject[] dataEntities) {
        String pageId = this.getOption().getVariableValue("pageid", null);
        String entityName = this.billEntityType.getName();
        this.afterUpdateFile(dataEntities, pageId, entityName, this.toRemoveFileInfoList);
    }


    /**
     * 更新文件 事务提交后
     *
     * @param dataEntities 单据对象
     * @param pageId       页面id
     * @param entityName   实体标识
     * @param toRemoveFileInfoList 待删除文件原始数据列表
     */
    private void afterUpdateFile(DynamicObject[] dataEntities, String pageId, String entityName, List<Map<String, Object>> toRemoveFileInfoList) {
        //持久化临时文件
        if (pageId != null) {
            // Unlike afterBizFinalize, a persistence failure here leaves the contract status
            // unchanged and only throws.
            try {
                for (DynamicObject dataEntity : dataEntities) {
                    ConAttachmentHelper.persistTempAttachmentField((Long)dataEntity.getPkValue(), pageId);
                }
            } catch (Exception e) {
                log.info("合同更新文件持久化失败", e);
                throw new KDBizException("update file failed!");
            }
        }
        // 删除旧文件
        String tableName = ConEntityTplHelper.getAttachmentFieldTable(entityName);
        // Same old-file removal as in afterBizFinalize, driven by the pairs that
        // updateMainContract recorded.
        if (tableName != null) {
            List<Object> attPkIds = new ArrayList<>();
            List<Object> entryIds = new ArrayList<>();
            for (Map<String, Object> attInfo : toRemoveFileInfoList) {
                Object attId = attInfo.get("attId");
                Object entryId = attInfo.get("entryId");
                // Incomplete pairs are skipped so that the attachment and entry arrays stay
                // aligned by index.
                if (attId == null || entryId == null) {
                    continue;
                }
                attPkIds.add(attId);
                entryIds.add(entryId);
            }
            if (!attPkIds.isEmpty() && !entryIds.isEmpty()) {
                AttachmentFieldServiceHelper.batchRemoveAtt(entityName, tableName, attPkIds.toArray(), entryIds.toArray(), AttachmentRemoveSource.ENTRY, false);
            }
        }
    }

    /**
     * 提交事务开始时
     */
    private void beginOfSubmit(DynamicObject[] dataEntities) {
        for (DynamicObject entity : dataEntities) {
            // The form is decided per contract from its own modelcontract value.
            this.updateConFormByModelContract(entity);
        }
    }

    /**
     * 生成履约单
     *
     * @param dataEntities 单据对象
     */
    private void beginOfPushPerform(DynamicObject[] dataEntities) {
        // conPerformLinkIdMap is keyed by contract pk and holds contracts that already have linked
        // performance bills; only contracts missing from it are pushed.
        Map<Long, Map<Long, String>> conPerformLinkIdMap = ConEntityTplHelper.getConPerformLinkIdMap(dataEntities);
        Map<Long, String> pushResult = ConEntityTplHelper.batchPushConPerform(Arrays.stream(dataEntities).filter(entity -> !conPerformLinkIdMap.containsKey((Long) entity.getPkValue())).toArray(DynamicObject[]::new));
        log.info("关联生成履约单完成，失败信息：" + pushResult);
        // pushResult maps contract pk to a failure message; a non-empty result aborts the
        // operation with the first message only, and the full map is logged above.
        if(!pushResult.isEmpty()) {
            throw new KDBizException(pushResult.values().iterator().next());
        }
    }

    /**
     * 合同反关闭， 事务开始时
     */
    private void beginOfUnclose(DynamicObject[] dataEntities) {
        // A contract type with no performance entity number reopens to signing-and-filing,
        // otherwise to fulfillment; the closer, reason and date are cleared either way.
        for (DynamicObject dataEntity : dataEntities) {
            if (StringUtils.isEmpty(ContractTypeHelper.getPerformEntityNumber(dataEntity.getDynamicObject("conttype")))) {
                dataEntity.set("contstatus_id", ContractStatus.SIGNING_AND_FILING.getId());
            } else {
                dataEntity.set("contstatus_id", ContractStatus.FULFILLMENT.getId());
            }
            dataEntity.set("concloser", null);
            dataEntity.set("closereason", null);
            dataEntity.set("conclosedate", null);
        }
    }

    /**
     * 合同草稿 提交后 事务开始时，当关联补充协议字段为空时，修改合同形式
     *
     * @param bill 合同单
     */
    private void updateConFormByModelContract(DynamicObject bill) {
        // Form C is kept; otherwise the form becomes A when modelcontract is set and B when it is
        // empty. For example, a draft with form B and a modelcontract becomes A.
        String contForm = bill.getString("contform");
        //如果为补充协议，直接返回
        if ("C".equals(contForm)) {
            return;
        }
        DynamicObject modelContract = bill.getDynamicObject("modelcontract");
        if (modelContract != null) {
            // 从补充协议推单而来
            bill.set("contform", "A");
        } else {
            // 非补充协议
            bill.set("contform", "B");
        }
    }

    /**
     * 合同最终化，事务提交前
     *
     * @param dataEntities 单据对象
     */
    private void beforeOfBizFinalize(DynamicObject[] dataEntities) {
        OperateOption option = this.getOption();
        // File details come from option variables set by the caller.
        String fileName = option.getVariableValue("filename", null);
        // filesize defaults to 0 when absent; a non-numeric value makes parseInt throw
        // NumberFormatException before anything is changed.
        int fileSize = Integer.parseInt(option.getVariableValue("filesize", "0"));
        String fileType = option.getVariableValue("filetype", null);
        String filePath = option.getVariableValue("filepath", null);
        String pageId = option.getVariableValue("pageid", null);

        // 修订层级

        String modifyLevel = option.getVariableValue("modiflevel", null);
        // The return comes before the loop, so with a missing file name, path or page id,
        // modiflevel is not set either and nothing is recorded for removal.
        if (fileName == null || filePath == null || pageId == null) {
            return;
        }
        // The file is copied to the cache once, and the same temp URL is shared by every contract
        // in the batch.
        String tempUrl = ConAttachmentHelper.copyToCache(fileName, filePath);
        for (DynamicObject dataEntity : dataEntities) {
            // 更新文件数据
            this.updateMainContract(dataEntity, pageId, fileName, fileSize, fileType, tempUrl);

            // 设置修订层数
            dataEntity.set("modiflevel", modifyLevel);
        }
    }


    /**
     * Same flow as beforeOfBizFinalize, minus setting the modification level.
     */
    private void beforeOfUpdateFile(DynamicObject[] dataEntities) {
        OperateOption option = this.getOption();

        String fileName = option.getVariableValue("filename", null);
        // filesize defaults to 0 when absent; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int fileSize = Integer.parseInt(option.getVariableValue("filesize", "0"));
        String fileType = option.getVariableValue("filetype", null);
        String filePath = option.getVariableValue("filepath", null);
        String pageId = option.getVariableValue("pageid", null);

        if (fileName == null || filePath == null || pageId == null) {
            return;
        }
        // One cache copy serves every contract in the batch.
        String tempUrl = ConAttachmentHelper.copyToCache(fileName, filePath);
        for (DynamicObject dataEntity : dataEntities) {
            // 更新文件数据
            this.updateMainContract(dataEntity, pageId, fileName, fileSize, fileType, tempUrl);

        }
    }


    /**
     * 更新预控结果
     */
    private void updateRiskCheckResult(DynamicObject dataEntity, String riskCheckResult) {
        //TODO 预控结果解析, 未确定预控结果数据结构
        if(StringUtils.isEmpty(riskCheckResult)) {
            return;
        }

    }

    /**
     * 更新主合同文件
     *
     */
    private void updateMainContract(DynamicObject dataEntity, String pageId, String fileName, int fileSize, String fileType, String tempUrl) {
        // The pk is cast to Long, which genTempAttachmentField receives as the owning contract id.
        Long contractId = (Long) dataEntity.getPkValue();

        // 不存在主合同跳过
        DynamicObject mainContractRow = ConEntityTplHelper.getMainContractAttachmentRow(dataEntity);
        if (mainContractRow == null) {
            return;
        }

        DynamicObjectCollection mulBaseData = mainContractRow.getDynamicObjectCollection("attachment");

        // 业务上不应该不存在，作兼容处理
        if (mulBaseData == null) {
            return;
        }

        // Builds a temp attachment bound to this contract, page and the attachment field; a null
        // result leaves the row untouched and records nothing for removal.
        DynamicObject newMainAttachment = ConAttachmentHelper.genTempAttachmentField(dataEntity.getDataEntityType().getName(), contractId, pageId, "attachment", fileName, fileSize, fileType, tempUrl);

        // 更新文件失败
        if (newMainAttachment == null) {
            return;
        }

        // 更新主合同文件为当前文件，只更新第一个附件
        DynamicObject oneOfMulBaseData;
        //当文件为空时先添加数据
        if (mulBaseData.isEmpty()) {
            // An empty attachment list gets a new row, so there is no old file to record for
            // removal.
            oneOfMulBaseData = mulBaseData.addNew();
        } else {
            // Only index 0 is replaced; any further attachments in the collection are kept.
            oneOfMulBaseData = mulBaseData.get(0);
            // 存在旧的文件, 待删除
            DynamicObject oldAttachment = oneOfMulBaseData.getDynamicObject("fbasedataid");
            if (oldAttachment != null) {
                // Records the old attachment pk with the main contract row pk, the pair that the
                // after-transaction steps pass to batchRemoveAtt.
                Map<String, Object> toRemoveFileInfo = new HashMap<>(4);
                toRemoveFileInfo.put("attId", oldAttachment.getPkValue());
                toRemoveFileInfo.put("entryId", mainContractRow.getPkValue());
                this.toRemoveFileInfoList.add(toRemoveFileInfo);
            }

        }

        oneOfMulBaseData.set("fbasedataid", newMainAttachment);
        // 更新主合同文件名
        mainContractRow.set("attachname", fileName);
    }

    /**
     * 更新最后更新人、最后更新时间
     */
    private void updateLastUpdateTime(DynamicObject[] dataEntities) {
        // The current user is loaded once from the cache, and one timestamp is shared across the
        // batch, so every entity gets identical values.
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
        final Date now = new Date();
        for (DynamicObject entity : dataEntities) {
            entity.set("lastupdateuser", currentUser);
            entity.set("lastupdatetime", now);
        }
    }

}
