/*
 * Pushes source bills to a target bill type through BOTP conversion rules, and reads the link
 * trees that record which bills were generated from which. The public batchPush methods take the
 * bill type from the first bill, pick a rule with findBotpRule, build PushArgs with buildPushArg
 * and call pushAndSave. analyzeConvertResult then turns the returned report into per-bill error
 * messages. The relation methods walk upstream or downstream link nodes loaded by
 * BFTrackerServiceHelper and match nodes to bill types by main table id, which getTableId derives
 * from entity metadata.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.StringUtils;

public class BotpHelper {

    private static final Log log = LogFactory.getLog(BotpHelper.class);

    /**
     * 查找并使用默认转换规则下推
     *
     * @param srcEntities 源订单数据包
     * @param targetEntityNumber  目标单据标识
     * @return ConvertOperationResult=下推结果
     */
    public static ConvertOperationResult batchPush(List<DynamicObject> srcEntities,
        String targetEntityNumber) {
        // Returns null rather than an empty result, both for no input and for a missing rule, so
        // callers need a null check before passing the result to analyzeConvertResult.
        if (srcEntities == null || srcEntities.isEmpty()) {
            return null;
        }

        // 原始单据实体ID
        String srcEntityNumber = srcEntities.get(0).getDynamicObjectType().getName();
        // 获取规则
        ConvertRuleElement botpRule = findBotpRule(srcEntityNumber, targetEntityNumber);
        if (botpRule == null) {
            log.info("未获取到{}到{}的转换关系", srcEntityNumber, targetEntityNumber);
            return null;
        }

        return batchPush(srcEntities, targetEntityNumber, botpRule);
    }

    /**
     * 查找并使用默认转换规则下推
     *
     * @param srcEntities 源订单数据包
     * @param targetEntityNumber  目标单据标识
     * @param customParams  自定义参数
     * @return ConvertOperationResult=下推结果
     */
    public static ConvertOperationResult batchPush(List<DynamicObject> srcEntities,
        String targetEntityNumber, Map<String, String> customParams) {
        if (srcEntities == null || srcEntities.isEmpty()) {
            return null;
        }

        // 原始单据实体ID
        String srcEntityNumber = srcEntities.get(0).getDynamicObjectType().getName();
        // 获取规则
        ConvertRuleElement botpRule = findBotpRule(srcEntityNumber, targetEntityNumber);
        if (botpRule == null) {
            log.info("未获取到{}到{}的转换关系", srcEntityNumber, targetEntityNumber);
            return null;
        }

        // Performs the same checks and rule lookup as the two-argument overload; the private
        // overload adds customParams to the push arguments.
        return batchPush(srcEntities, targetEntityNumber, botpRule, customParams);
    }

    /**
     * 获取上游单据链路关系
     *
     * @param targetEntityNumber 目标单据标识
     * @param targetIds 目标单据id集合
     * @return Map=<下游单据id,上级原始单据id>
     */
    public static Map<Long, Long> getUpRelationMap(String targetEntityNumber, Long[] targetIds){
        Map<Long, Long> sourceRelation = new HashMap<>(16);

        // 获取原始单据的链路关系
        Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(targetEntityNumber, targetIds, true);
        for (Map.Entry<Long, BFRowLinkUpNode> upNode : linkUpNodes.entrySet()) {
            List<BFRowLinkUpNode> srcNodes = upNode.getValue().findAllSourceNodes();
            for (BFRowLinkUpNode row : srcNodes) {
                // For each target bill id, every source node overwrites the previous value, so
                // when a bill has several sources only the last one returned by findAllSourceNodes
                // is kept.
                sourceRelation.put(upNode.getKey(), row.getRowId().getBillId());
            }
        }
        return sourceRelation;
    }

    /**
     * 获取下游单据链路关系
     *
     * @param sourceEntityNumber 源头单据标识
     * @param sourceIds 源单据id集合
     * @param targetEntityNumbers 目标单据标识
     * @return Map=<源单据id,Map<目标单据id,目标单据标识>>
     */
    public static Map<Long, Map<Long, String>> getDownRelationMap(String sourceEntityNumber, Long[] sourceIds, String... targetEntityNumbers){
        // The map is sized from sourceIds.length, so sourceIds must not be null. No target types
        // means an empty result, returned without loading any links.
        Map<Long, Map<Long, String>> idRelation = new HashMap<>(sourceIds.length << 1);
        if(targetEntityNumbers == null || targetEntityNumbers.length == 0){
            return idRelation;
        }
        // Caches each target type's table id so metadata is read once per type. A null table id is
        // not stored by computeIfAbsent, so it is looked up again, and no child node ever matches
        // it.
        Map<String, Long> entityTableIdMap = new HashMap<>(targetEntityNumbers.length << 1);
        // 获取链路关系
        Map<Long, BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadBillLinkDownNodes(sourceEntityNumber, sourceIds, true);
        for (Map.Entry<Long, BFRowLinkDownNode> upNode : linkDownNodes.entrySet()) {
            BFRowLinkDownNode linkDownNode = upNode.getValue();
            Map<Long, String> targetIdMap = new HashMap<>(8);
            for (String targetEntityNumber : targetEntityNumbers) {
                Long tableId = entityTableIdMap.computeIfAbsent(targetEntityNumber, entity -> getTableId(entity));
                List<BFRowLinkDownNode> allChildNodes = linkDownNode.findAllChildNodes();
                for (BFRowLinkDownNode row : allChildNodes) {
                    // A child node belongs to a target type when its main table id equals that
                    // type's table id. For example, with target types A and B, a source bill whose
                    // children are A bill 10 and B bill 20 maps to {10=A, 20=B}.
                    if(tableId != null && tableId.equals(row.getRowId().getMainTableId())){
                        targetIdMap.put(row.getRowId().getBillId(), targetEntityNumber);
                    }
                }
            }
            // Source bills with no matching downstream bill are omitted rather than mapped to an
            // empty map.
            if(!targetIdMap.isEmpty()){
                idRelation.put(upNode.getKey(), targetIdMap);
            }
        }
        return idRelation;
    }

    /**
     * 分析转换结果
     *
     * @param convertResult 操作结果
     * @return Map=<原始订单id,失败信息>
     */
    public static Map<Long, String> analyzeConvertResult(ConvertOperationResult convertResult) {
        List<SourceBillReport> billReports = convertResult.getBillReports();
        String message = ResManager.loadKDString("关联生成下游单据失败，请检查数据。",
            "BotpHelper_0", "conc-conbs");
        Map<Long, String> result = new HashMap<>(billReports.size() << 1);
        // Only failed bills appear, so a fully successful push yields an empty map. Each failed
        // bill gets its first fail message, or the localized generic message when it has none. The
        // bill id is cast to Long, so any other id type throws ClassCastException.
        for (SourceBillReport billReport : billReports) {
            if(!billReport.isSuccess()){
                result.put((Long)billReport.getBillId(), billReport.getFailMessages().stream().findFirst().orElse(message));
            }
        }
        return result;
    }

    /**
     * 查找规则
     *
     * @param sourceEntity 源单据标识
     * @param targetEntity 目标单据标识
     * @return ConvertRuleElement
     */
    public static ConvertRuleElement findBotpRule(String sourceEntity, String targetEntity) {
        ConvertRuleElement rule = null;
        List<ConvertRuleElement> loadRules = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
        if (loadRules == null) {
            return rule;
        }
        // An enabled default rule is returned at once; otherwise the first enabled rule in list
        // order is kept. For example, [A enabled, B disabled default, C enabled default] returns
        // C, while [A enabled, B disabled default] returns A. No enabled rule gives null.
        for (ConvertRuleElement loadRule : loadRules) {
            boolean enabled = loadRule.isEnabled();
            if (enabled) {
                if (loadRule.isDefRule()) {
                    return loadRule;
                } else if (rule == null){
                    rule = loadRule;
                }
            }
        }
        return rule;
    }

    /**
     * 查找表ID
     *
     * @param entityNumber 业务单据标识
     * @return 表ID
     */
    private static Long getTableId(String entityNumber) {
        // The entity number is passed as both arguments of loadTableDefine. A missing definition
        // yields null, which the relation methods treat as no match.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(entityNumber, entityNumber);
        if(tableDefine == null){
            return null;
        }
        return tableDefine.getTableId();
    }

    /**
     * 批量下推单据
     *
     * @param srcEntities 源订单数据包
     * @param targetEntityNumber  目标单据标识
     * @param botpRule 转换规则
     * @return ConvertOperationResult=下推结果
     */
    private static ConvertOperationResult batchPush(List<DynamicObject> srcEntities,
        String targetEntityNumber, ConvertRuleElement botpRule){

        //构造下推推广服务参数
        PushArgs pushArgs = buildPushArg(srcEntities, targetEntityNumber, botpRule);
        //执行下推
        return ConvertServiceHelper.pushAndSave(pushArgs);
    }

    /**
     * 批量下推单据
     *
     * @param srcEntities 源订单数据包
     * @param targetEntityNumber  目标单据标识
     * @param botpRule 转换规则
     * @param customParams 自定义参数
     * @return ConvertOperationResult=下推结果
     */
    private static ConvertOperationResult batchPush(List<DynamicObject> srcEntities,
        String targetEntityNumber, ConvertRuleElement botpRule, Map<String, String> customParams) {

        //构造下推推广服务参数
        PushArgs pushArgs = buildPushArg(srcEntities, targetEntityNumber, botpRule);
        // Custom parameters are added only after buildPushArg has filled in the source, target and
        // rule; null means there are none.
        if(customParams != null){
            customParams.forEach(pushArgs::addCustomParam);
        }
        //执行下推
        return ConvertServiceHelper.pushAndSave(pushArgs);
    }

    /**
     * 构建下推参数
     *
     * @param srcEntities 源订单数据包
     * @param targetEntityNumber  目标单据标识
     * @param botpRule 转换规则
     * @return PushArgs=下推参数
     */
    private static PushArgs buildPushArg(List<DynamicObject> srcEntities,
        String targetEntityNumber, ConvertRuleElement botpRule){
        // 原始单据实体ID
        String srcEntityNumber = srcEntities.get(0).getDynamicObjectType().getName();

        //构造下推推广服务参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        // The conversion report is requested so that the result carries the per-bill reports that
        // analyzeConvertResult reads.
        pushArgs.setBuildConvReport(true);
        pushArgs.setRuleId(botpRule.getId());

        // 按规则的源单分录构建选中行
        LinkEntityPolicy linkEntityPolicy = botpRule.getLinkEntityPolicy();
        // The rule's source entry key decides how the selected rows are built. Each bill becomes
        // one row when the key is empty or equals the source entity number; otherwise each row of
        // that entry collection becomes one row.
        String sourceEntryKey = linkEntityPolicy.getSourceEntryKey();
        List<ListSelectedRow> sourceEntryRows = new ArrayList<>(srcEntities.size());

        for (DynamicObject srcEntity : srcEntities) {
            Object pkValue = srcEntity.getPkValue();
            if(StringUtils.isEmpty(sourceEntryKey) || srcEntityNumber.equals(sourceEntryKey)){
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(pkValue);
                sourceEntryRows.add(row);
            } else {
                DynamicObjectCollection entry = srcEntity.getDynamicObjectCollection(sourceEntryKey);
                // A bill with no rows in the source entry still gets a header-only row, so it is
                // pushed rather than skipped. For example, two bills, the first with three entry
                // rows and the second with none, give four selected rows.
                if(entry == null || entry.isEmpty()){
                    ListSelectedRow row = new ListSelectedRow();
                    row.setPrimaryKeyValue(pkValue);
                    sourceEntryRows.add(row);
                } else {
                    for (DynamicObject row : entry) {
                        ListSelectedRow selectedRow = new ListSelectedRow();
                        selectedRow.setPrimaryKeyValue(pkValue);
                        selectedRow.setEntryPrimaryKeyValue(row.getPkValue());
                        selectedRow.setEntryEntityKey(sourceEntryKey);
                        sourceEntryRows.add(selectedRow);
                    }
                }
            }
        }

        pushArgs.setSelectedRows(sourceEntryRows);
        return pushArgs;
    }

    /**
     * 获取目标订单链路的源订单
     *
     * @param targetEntity 目标单据标识
     * @param targetIds 目标单据id集合
     * @param sourceEntity 源单据标识
     * @return Map=<目标订单id,源单据id集合>
     */
    public static Map<Long, Set<Long>> getTargetBillIdToSourceBillIdsMap(
        String targetEntity, Long[] targetIds, String sourceEntity) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        Long sourceTableId = getTableId(sourceEntity);
        // An unknown source entity yields an empty map without loading any links.
        if(ObjectUtils.isEmpty(sourceTableId)){
            return result;
        }
        // 获取原始单据的链路关系
        Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(targetEntity, targetIds, false);
        for (Map.Entry<Long, BFRowLinkUpNode> upNode : linkUpNodes.entrySet()) {
            List<BFRowLinkUpNode> srcNodes = upNode.getValue().findAllSourceNodes();
            Set<Long> sourceBillIds = new HashSet<>(16);
            for (BFRowLinkUpNode sourceNode : srcNodes) {
                Long tableId = sourceNode.getRowId().getMainTableId();
                // Only ancestor nodes stored in the source entity's table count; nodes of other
                // bill types in the chain are skipped.
                if (ObjectUtils.isEmpty(tableId) || !tableId.equals(sourceTableId)) {
                    continue;
                }
                sourceBillIds.add(sourceNode.getRowId().getBillId());
            }
            // Every loaded target id gets an entry, which is an empty set when no ancestor is of
            // the source type.
            result.put(upNode.getKey(), sourceBillIds);
        }
        return result;
    }
}
