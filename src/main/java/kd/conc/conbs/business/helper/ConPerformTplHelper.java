/*
 * Static helpers for contract performance plan bills: they fill defaults, compute amounts, check
 * whether every entry row is performed, and push the resulting head status onto the plan and its
 * source contracts. Status updates run in a fixed order. setPerformStatus derives each plan's
 * performstatus from its rows, then the source contracts are loaded per srcbillentity,
 * setContStatus maps each plan's status onto its linked contracts through the BOTP relation, and
 * SaveServiceHelper.update persists the result. The validation methods return lists of localized
 * messages instead of throwing, so callers decide whether to block. No state is kept between
 * calls.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.business.service.PerformEntityDefaultValueService;
import kd.conc.conbs.business.service.amountcalc.AmountPropertyKey;
import kd.conc.conbs.common.enums.ChangeTypeEnum;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.conbs.common.enums.PerformStatus;
import kd.conc.conbs.common.utils.BigDecimalUtil;

public class ConPerformTplHelper {

    /**
     * Each delegating helper creates a fresh PerformEntityDefaultValueService, so nothing is
     * cached between calls.
     */
    public static void completeDefaultValues(List<DynamicObject> performEntities){
        new PerformEntityDefaultValueService().completeDefaultValues(performEntities);
    }

    public static void updateEntryStatusByHead(DynamicObject performEntity){
        new PerformEntityDefaultValueService().updateEntryStatusByHead(performEntity);
    }

    public static void updateIsPrePay(DynamicObject row){
        new PerformEntityDefaultValueService().updateIsPrePay(row);
    }

    /**
     * Fills only empty user cells in the named entry with the head "user" value; rows that already
     * hold a user keep it. A missing entry collection is a no-op, and a null head user leaves
     * empty cells null.
     */
    public static void updateEntryUser(DynamicObject performEntity, String entryName, String entryUserKey){
        DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection(entryName);
        if (performEntry == null){
            return;
        }
        DynamicObject user = performEntity.getDynamicObject("user");
        for (DynamicObject row : performEntry){
            if (row.get(entryUserKey) == null){
                row.set(entryUserKey, user);
            }
        }
    }

    /**
     * Builds a default AmountPropertyKey on each call, so AmountHelper uses the default field
     * mapping; calcAmount below does the same but limits the work to one row index.
     */
    public static Map<String, BigDecimal> calcAllAmount(DynamicObject entity){
        AmountPropertyKey amountPropertyKey = new AmountPropertyKey();
        return AmountHelper.calcAllAmount(entity, amountPropertyKey);
    }

    public static Map<String, BigDecimal> calcAmount(DynamicObject entity, int rowIndex){
        AmountPropertyKey amountPropertyKey = new AmountPropertyKey();
        return AmountHelper.calcAmount(entity, amountPropertyKey, rowIndex);
    }

    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject entity){
        // Maps each head total field to the objectentry column it sums. objectentrychangetype is
        // passed so AmountHelper can take each row's change type into account. A capacity of 8
        // holds the three pairs without resizing.
        Map<String, String> fieldMapping = new HashMap<>(8);
        fieldMapping.put("totalamount", "amount");
        fieldMapping.put("totaltaxamount", "taxamount");
        fieldMapping.put("totalallamount", "amountandtax");
        return AmountHelper.calcTotalAmount(entity, fieldMapping, "objectentry", "objectentrychangetype");
    }

    /**
     * Plain addition with no scale or rounding; both arguments must be non-null or BigDecimal
     * throws NullPointerException. For example, 100.00 and 13.00 give 113.00, and
     * calcAmountByTax(113.00, 13.00) gives back 100.00.
     */
    public static BigDecimal calcAmountAndTaxByTax(BigDecimal amount, BigDecimal taxAmount){
        return amount.add(taxAmount);
    }

    public static BigDecimal calcAmountByTax(BigDecimal amountAndTax, BigDecimal taxAmount){
        return amountAndTax.subtract(taxAmount);
    }

    /**
     * Returns srcbillid only when the source entity is mscon_contract; any other or empty source
     * gives null, so callers must check before unboxing.
     */
    public static Long getSrcContractId(DynamicObject entity){
        String srcBillEntity = entity.getString("srcbillentity");
        if ("mscon_contract".equals(srcBillEntity)){
            return entity.getLong("srcbillid");
        }
        return null;
    }

    /**
     * Short-circuits in order: the performentry or head-amount check first, then objectentry, then
     * issueentry. An absent or empty entry counts as finished, so a plan with no object or issue
     * rows depends only on the first check.
     */
    public static boolean isAllEntryPerformFinish(DynamicObject performEntity){
        return isPerformEntryPerformFinish(performEntity) && isEntryPerformFinish(performEntity, "objectentry", "objectentrystatus") &&
                isEntryPerformFinish(performEntity, "issueentry", "issueentrystatus");
    }

    /**
     * 是否按行登记
     */
    public static boolean isRegisterByRow(DynamicObject performEntity){
        // A missing contract type counts as not registering by row.
        DynamicObject conType = performEntity.getDynamicObject("conttype");
        return conType != null && conType.getBoolean("registerbyrow");
    }

    /**
     * Without a contract type the plan is never finished. Plans that register by row need every
     * performentry row PERFORMED. Otherwise the head amounts decide: paid 1000 against a total of
     * 1000, or 1200 against 1000, counts as finished, while 999 against 1000 does not.
     */
    private static boolean isPerformEntryPerformFinish(DynamicObject performEntity){
        DynamicObject conType = performEntity.getDynamicObject("conttype");
        if (ObjectUtils.isEmpty(conType)){
            return false;
        }
        boolean registerByRow = conType.getBoolean("registerbyrow");
        if (registerByRow){
            return isEntryPerformFinish(performEntity, "performentry", "performentrystatus");
        }
        BigDecimal paidAllAmount = performEntity.getBigDecimal("paidallamount");
        BigDecimal totalAllAmount = performEntity.getBigDecimal("totalallamount");
        return !BigDecimalUtil.lessThan(paidAllAmount, totalAllAmount);
    }

    /**
     * Returns true for an absent or empty entry and false at the first row whose status differs
     * from PERFORMED. A null status counts as not performed because equals is called on the enum
     * value.
     */
    private static boolean isEntryPerformFinish(DynamicObject performEntity, String entryName, String entryStatusKey){
        DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection(entryName);
        if (performEntry == null || performEntry.isEmpty()){
            return true;
        }
        for (DynamicObject row : performEntry){
            if (!PerformStatus.PERFORMED.getValue().equals(row.getString(entryStatusKey))){
                return false;
            }
        }
        return true;
    }

    /**
     * 获取履约计划源单对象
     */
    public static Map<String, DynamicObject[]> getSrcBillEntityAndBillListMap(Set<DynamicObject> performEntities){
        Map<String, DynamicObject[]> srcBillEntityAndBillListMap = new HashMap<>(8);
        Map<String, List<Long>> srcBillEntityAndBillIdListMap = new HashMap<>(8);
        // Groups source ids by srcbillentity and skips plans with an empty source entity, so each
        // group is loaded with one query instead of one per plan.
        for (DynamicObject bill : performEntities) {
            String srcBillEntity = bill.getString("srcbillentity");
            if (StringUtils.isNotEmpty(srcBillEntity)) {
                srcBillEntityAndBillIdListMap.computeIfAbsent(srcBillEntity, it -> new ArrayList<>()).add(bill.getLong("srcbillid"));
            }
        }

        for (Map.Entry<String, List<Long>> entry : srcBillEntityAndBillIdListMap.entrySet()) {
            String entityNum = entry.getKey();
            srcBillEntityAndBillListMap.put(entityNum, getConBills(entityNum, entry.getValue()));
        }
        return srcBillEntityAndBillListMap;
    }

    private static DynamicObject[] getConBills(String entityNum, List<Long> billIds){
        // Loads only id, billno and contstatus, which are the only contract fields setContStatus
        // reads or writes; other fields must not be read from these objects.
        return BusinessDataServiceHelper.load(entityNum, "id,billno,contstatus", new QFilter[]{new QFilter("id", "in", billIds)});
    }

    /**
     * Order matters: the head performstatus must be set before setContStatus reads it, and both
     * saves come after every in-memory change. The contract save is skipped when no source bill
     * was loaded.
     */
    public static void updatePerformAndContractStatus(DynamicObject[] performPlanBills){
        setPerformStatus(performPlanBills);

        Map<String, DynamicObject[]> conBillEntityAndConBillListMap = ConPerformTplHelper.getSrcBillEntityAndBillListMap(
                Arrays.stream(performPlanBills).collect(Collectors.toSet()));
        // Merges the arrays from every source entity type into one collection for setContStatus
        // and the save.
        Set<DynamicObject> conBillSet = new HashSet<>(8);
        for(Map.Entry<String, DynamicObject[]> entry : conBillEntityAndConBillListMap.entrySet()) {
            conBillSet.addAll(Arrays.stream(entry.getValue()).collect(Collectors.toList()));
        }
        setContStatus(performPlanBills, conBillSet.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(performPlanBills);
        if (!ObjectUtils.isEmpty(conBillSet)) {
            SaveServiceHelper.update(conBillSet.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Changes the plans only in memory; nothing is saved here, so the caller must persist them.
     */
    public static void updatePerformStatus(DynamicObject[] performPlanBills){
        setPerformStatus(performPlanBills);
    }

    /**
     * Unlike updatePerformAndContractStatus, this reads each plan's current performstatus without
     * recomputing it, and saves only the contracts, not the plans.
     */
    public static void updateContractStatus(DynamicObject[] performPlanBills){
        Map<String, DynamicObject[]> conBillEntityAndConBillListMap = ConPerformTplHelper.getSrcBillEntityAndBillListMap(
                Arrays.stream(performPlanBills).collect(Collectors.toSet()));
        Set<DynamicObject> conBillSet = new HashSet<>(8);
        for(Map.Entry<String, DynamicObject[]> entry : conBillEntityAndConBillListMap.entrySet()) {
            conBillSet.addAll(Arrays.stream(entry.getValue()).collect(Collectors.toList()));
        }
        setContStatus(performPlanBills, conBillSet.toArray(new DynamicObject[0]));
        if (!ObjectUtils.isEmpty(conBillSet)) {
            SaveServiceHelper.update(conBillSet.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Row statuses are first refreshed from amounts so the finish check sees current rows. On
     * finishing, the current user and time are stamped only if no finisher is set yet, so a rerun
     * keeps the first stamp. Falling back to performing clears both fields.
     */
    private static void setPerformStatus(DynamicObject[] performPlanBills){
        PerformEntityDefaultValueService performEntityDefaultValueService = new PerformEntityDefaultValueService();
        for (DynamicObject performPlanBill : performPlanBills) {
            performEntityDefaultValueService.updatePerformEntryStatusByAmount(performPlanBill);
            boolean allEntryPerformFinish = isAllEntryPerformFinish(performPlanBill);
            String headPerformStatus = allEntryPerformFinish ? PerformStatus.PERFORMED.getValue() : PerformStatus.PERFORMING.getValue();
            performPlanBill.set("performstatus", headPerformStatus);
            if (allEntryPerformFinish && performPlanBill.get("performfinisher") == null){
                performPlanBill.set("performfinisher_id", RequestContext.get().getCurrUserId());
                performPlanBill.set("performfinishtime", new Date());
            } else if (!allEntryPerformFinish && performPlanBill.get("performfinisher") != null){
                performPlanBill.set("performfinisher", null);
                performPlanBill.set("performfinishtime", null);
            }
        }
    }
    
    /**
     * In both callers contractBills is empty whenever performPlanBills is, so this early return
     * also keeps performPlanBills[0] below from being read on an empty array.
     */
    private static void setContStatus(DynamicObject[] performPlanBills, DynamicObject[] contractBills){
    	if (ObjectUtils.isEmpty(contractBills)) {
			return ;
		}
    	long contStatusSuccess = ContractStatus.FULFILLMENT.getId();
    	long contStatusSign = ContractStatus.SIGNING_AND_FILING.getId();
        //获取所有履约计划的单据id
        Long[] billIds = Arrays.stream(performPlanBills).map(entity -> entity.getLong("id")).toArray(Long[]::new);
        //履约计划与合同关系
        Map<Long, Set<Long>> targetBillIdToSourceBillIdMap = BotpHelper.getTargetBillIdToSourceBillIdsMap(performPlanBills[0].getDataEntityType().getName(), billIds, "mscon_contract");

    	//id和合同对应的数据包
        Map<Long, DynamicObject> contractBillIdToDynMap = Arrays.stream(contractBills).collect(Collectors.toMap(entity -> entity.getLong("id"), Function.identity()));
        // The BOTP link map, not srcbillid, decides which contracts each plan touches. The entity
        // name is taken from the first bill, so every bill in the batch must share one type. A
        // PERFORMED plan sets its contracts to FULFILLMENT and any other status to
        // SIGNING_AND_FILING. If two plans link to the same contract, the later plan in the array
        // wins.
        for (DynamicObject performPlanBill : performPlanBills) {
            long performBillId = performPlanBill.getLong("id");
            Set<Long> sourceIds = targetBillIdToSourceBillIdMap.get(performBillId);
            // Plans with no link to mscon_contract are skipped, as are linked ids that are not
            // among the loaded contracts.
            if (ObjectUtils.isEmpty(sourceIds)){
            	continue;
            }
            for (long sourceId : sourceIds){
                DynamicObject contractBill = contractBillIdToDynMap.get(sourceId);
                if (ObjectUtils.isEmpty(contractBill)){
                    continue;
                }
                String performStatus = performPlanBill.getString("performstatus");
                contractBill.set("contstatus", PerformStatus.PERFORMED.getValue().equals(performStatus) ? contStatusSuccess : contStatusSign);
            }
        }
    }

    /**
     * Keys of entryValues are entry names, and inner map keys are property names of that entry's
     * row type; an empty map adds no row. If an entry name yields a null collection,
     * getDynamicObjectType throws NullPointerException.
     */
    public static void batchAddEntry(DynamicObject performEntity, Map<String, List<Map<String, Object>>> entryValues){
        for (Map.Entry<String, List<Map<String, Object>>> entry : entryValues.entrySet()){
            DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection(entry.getKey());
            DynamicObjectType dynamicObjectType = performEntry.getDynamicObjectType();
            for (Map<String, Object> map : entry.getValue()){
                if (map.isEmpty()){
                    continue;
                }
                DynamicObject newRow = performEntry.addNew();
                for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                    // Each value is written through DynamicObjectHelper.setValue with the property
                    // looked up by its key, in the map's iteration order.
                    DynamicObjectHelper.setValue(dynamicObjectType.getProperty(mapEntry.getKey()), newRow, mapEntry.getValue());
                }
            }
            // Runs once per entry after all its rows are added, renumbering the whole entry.
            DynamicObjectHelper.updateEntrySeq(performEntry);
        }
    }

    /**
     * Returns the org's own id when fisaccounting is true. Otherwise it returns the default
     * accounting org found by OrgHelper, or 0 when that result's id is empty. If OrgHelper returns
     * nothing, the performing org's own id is kept. A null org gives 0.
     */
    public static long getDefaultSettleOrgId(DynamicObject performOrg){
        if (performOrg == null){
            return 0L;
        }

        long targetOrgId = performOrg.getLong("id");
        boolean isAccounting = performOrg.getBoolean("fisaccounting");
        if (!isAccounting){
            Map<String, Object> accountOrgInfo = OrgHelper.getDefaultAccountOrgIdByOrgId(targetOrgId, false, true);
            if (!ObjectUtils.isEmpty(accountOrgInfo)){
                Object id = accountOrgInfo.get("id");
                // Parsing through toString accepts any numeric id object; a non-numeric value
                // throws NumberFormatException.
                targetOrgId = ObjectUtils.isEmpty(id) ? 0L : Long.parseLong(id.toString());
            }
        }

        return targetOrgId;
    }

    /**
     * Sums performamount and performrate over rows not marked "C", treating null cells as zero. It
     * reports when the amount sum exceeds the head totalallamount or the rate sum exceeds 100. For
     * example, rows of 600 and 500 against a total of 1000 sum to 1100 and give one message, while
     * rates of 40 and 60 total exactly 100 and pass. An absent entry yields an empty list.
     */
    public static List<String> validPerformEntry(DynamicObject performEntity){
        List<String> errorMessages = new ArrayList<>();
        DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection("performentry");
        if (performEntry == null){
            return errorMessages;
        }

        BigDecimal entryAmountCount = BigDecimal.ZERO;
        BigDecimal entryRateCount = BigDecimal.ZERO;
        for (DynamicObject row : performEntry){
            if ("C".equals(row.getString("perentrychangetype"))){
                continue;
            }
            entryAmountCount = entryAmountCount.add(BigDecimalUtil.getNotNull(row.getBigDecimal("performamount")));
            entryRateCount = entryRateCount.add(BigDecimalUtil.getNotNull(row.getBigDecimal("performrate")));
        }

        BigDecimal totalAllAmount = performEntity.getBigDecimal("totalallamount");
        if (BigDecimalUtil.largeThan(entryAmountCount, totalAllAmount)){
            String performEntryDisplayName = getDisplayName(performEntity, "performentry");
            String performAmountDisplayName = getDisplayName(performEntity, "performamount");
            String totalAllAmountDisplayName = getDisplayName(performEntity, "totalallamount");
            // Display names come from the bill metadata, so the message follows the user's locale;
            // a key with no property gives an empty name.
            errorMessages.add(String.format(ResManager.loadKDString("%1$s中“%2$s”合计值必须小于等于“%3$s”，请修改。",
                    "ConPerformTplHelper_0", "conc-conbs"), performEntryDisplayName, performAmountDisplayName, totalAllAmountDisplayName));
        }

        if (BigDecimalUtil.largeThan(entryRateCount, BigDecimalUtil.HUNDRED)){
            String performRateDisplayName = getDisplayName(performEntity, "performrate");
            // The doubled %% survives String.format as a literal percent sign next to 100.
            errorMessages.add(String.format(ResManager.loadKDString("“%s”合计值必须小于等于100%%，请修改。",
                    "ConPerformTplHelper_1", "conc-conbs"), performRateDisplayName));
        }
        return errorMessages;
    }

    /**
     * A head check runs first: a message is added when paidallamount now exceeds totalallamount.
     * Then each performentry row is checked by its change type. A cancelled row that is already
     * PERFORMED gets only the cannot-delete message; any other cancelled row gets one message per
     * related amount above zero. An updated row gets one message per related amount above the
     * row's performamount. joininvoiceamount and joinrevcfmamount are checked only for
     * mscon_performplanin bills.
     */
    public static List<String> validPerformEntry4Change(DynamicObject performEntity){
        List<String> errorMessages = new ArrayList<>();
        boolean isInPerformEntity = "mscon_performplanin".equals(performEntity.getDynamicObjectType().getName());
        MainEntityType mainEntityType = (MainEntityType) performEntity.getDataEntityType();
        String entityDisplayName = mainEntityType.getDisplayName().getLocaleValue();
        String billNo = performEntity.getString("billno");
        if (!isPaySafe(performEntity)){
            String defaultAmountMessage = ResManager.loadKDString("%1$s“%2$s”变更后的“%3$s”必须大于等于“%4$s”。",
                    "ConPerformTplHelper_2", "conc-conbs");
            String totalAllAmountDisplayName = getPropertyDisplayName(mainEntityType, "totalallamount");
            String paidAllAmountDisplayName = getPropertyDisplayName(mainEntityType, "paidallamount");
            errorMessages.add(String.format(defaultAmountMessage, entityDisplayName, billNo, totalAllAmountDisplayName, paidAllAmountDisplayName));
        }

        DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection("performentry");
        if (performEntry == null){
            return errorMessages;
        }
        // Templates are loaded once and reused for every row; %4$s receives the 1-based row
        // number.
        String defaultAmountMessage = ResManager.loadKDString("%1$s“%2$s”%3$s第%4$s行，变更后的“%5$s”必须大于等于“%6$s”。",
                "ConPerformTplHelper_3", "conc-conbs");
        String defaultAmountLargeZeroMessage = ResManager.loadKDString("%1$s“%2$s”%3$s第%4$s行，“%5$s”大于0，不能删除。",
                "ConPerformTplHelper_4", "conc-conbs");
        String defaultPerformStatusMessage = ResManager.loadKDString("%1$s“%2$s”%3$s第%4$s行，已履约完成，不能删除。",
                "ConPerformTplHelper_5", "conc-conbs");

        //按行变更字段校验
        for (int i = 0; i < performEntry.size(); i++) {
            DynamicObject row = performEntry.get(i);
            String changeType = row.getString("perentrychangetype");
            if (ChangeTypeEnum.isCancel(changeType)){
                if (PerformStatus.PERFORMED.getValue().equals(row.getString("performentrystatus"))){
                    String entryDisplayName = getPropertyDisplayName(mainEntityType, "performentry");
                    errorMessages.add(String.format(defaultPerformStatusMessage, entityDisplayName, billNo, entryDisplayName, i + 1));
                    // continue skips the amount checks, so a performed cancelled row yields a
                    // single message.
                    continue;
                }

                addNotNull(errorMessages, validPerformAmountLargeZero(performEntity, i, "joinpayamount", defaultAmountLargeZeroMessage));
                addNotNull(errorMessages, validPerformAmountLargeZero(performEntity, i, "relatedconfirmamount", defaultAmountLargeZeroMessage));
                addNotNull(errorMessages, validPerformAmountLargeZero(performEntity, i, "relatedpayamount", defaultAmountLargeZeroMessage));
                if (isInPerformEntity){
                    addNotNull(errorMessages, validPerformAmountLargeZero(performEntity, i, "joininvoiceamount", defaultAmountLargeZeroMessage));
                    addNotNull(errorMessages, validPerformAmountLargeZero(performEntity, i, "joinrevcfmamount", defaultAmountLargeZeroMessage));
                }
            } else if (ChangeTypeEnum.isUpdate(changeType)){
                addNotNull(errorMessages, validPerformAmount(performEntity, i, "relatedconfirmamount", defaultAmountMessage));
                addNotNull(errorMessages, validPerformAmount(performEntity, i, "joinpayamount", defaultAmountMessage));
                addNotNull(errorMessages, validPerformAmount(performEntity, i, "relatedpayamount", defaultAmountMessage));
                if (isInPerformEntity){
                    addNotNull(errorMessages, validPerformAmount(performEntity, i, "joininvoiceamount", defaultAmountMessage));
                    addNotNull(errorMessages, validPerformAmount(performEntity, i, "joinrevcfmamount", defaultAmountMessage));
                }
            }
        }
        return errorMessages;
    }

    /**
     * True when the paid amount does not exceed the total; equal amounts pass.
     */
    public static boolean isPaySafe(DynamicObject entity){
        return !BigDecimalUtil.largeThan(entity.getBigDecimal("paidallamount"), entity.getBigDecimal("totalallamount"));
    }

    private static <T> void addNotNull(List<T> list, T element){
        if (element != null){
            list.add(element);
        }
    }

    /**
     * Returns null when the amount is not above zero or the row index is out of range, so callers
     * pass the result through addNotNull.
     */
    private static String validPerformAmountLargeZero(DynamicObject performEntity, int rowIndex, String amountKey, String messageTemp){
        DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection("performentry");
        if (performEntry == null || rowIndex >= performEntry.size()){
            return null;
        }
        DynamicObject row = performEntry.get(rowIndex);
        if (BigDecimalUtil.largeZero(row.getBigDecimal(amountKey))){
            MainEntityType mainEntityType = (MainEntityType) performEntity.getDataEntityType();
            String billNo = performEntity.getString("billno");
            String entityDisplayName = mainEntityType.getDisplayName().getLocaleValue();
            String entryDisplayName = getPropertyDisplayName(mainEntityType, "performentry");
            String amountDisplayName = getPropertyDisplayName(mainEntityType, amountKey);
            return String.format(messageTemp, entityDisplayName, billNo, entryDisplayName, rowIndex + 1, amountDisplayName);
        }

        return null;
    }

    /**
     * Returns null unless the compared amount exceeds the row's performamount. For example,
     * rowIndex 0 with performamount 800 and relatedpayamount 900 gives a message naming row 1,
     * while 800 against 800 returns null.
     */
    private static String validPerformAmount(DynamicObject performEntity, int rowIndex, String compareAmountKey, String messageTemp){
        DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection("performentry");
        if (performEntry == null || rowIndex >= performEntry.size()){
            return null;
        }

        DynamicObject row = performEntry.get(rowIndex);
        if (BigDecimalUtil.largeThan(row.getBigDecimal(compareAmountKey), row.getBigDecimal("performamount"))){
            MainEntityType mainEntityType = (MainEntityType) performEntity.getDataEntityType();
            String billNo = performEntity.getString("billno");
            String entityDisplayName = mainEntityType.getDisplayName().getLocaleValue();
            String entryDisplayName = getPropertyDisplayName(mainEntityType, "performentry");
            String performAmountDisplayName = getPropertyDisplayName(mainEntityType, "performamount");
            String joinPerformAmountDisplayName = getPropertyDisplayName(mainEntityType, compareAmountKey);
            return String.format(messageTemp, entityDisplayName, billNo, entryDisplayName, rowIndex + 1, performAmountDisplayName, joinPerformAmountDisplayName);
        }
        return null;
    }

    /**
     * Both lookups return an empty string for unknown keys, so the formatted messages still build.
     * getDisplayName casts to BillEntityType, so it needs a bill entity.
     */
    private static String getPropertyDisplayName(MainEntityType mainEntityType, String propertyKey){
        IDataEntityProperty property = mainEntityType.findProperty(propertyKey);
        return property == null ? "" : property.getDisplayName().getLocaleValue();
    }

    private static String getDisplayName(DynamicObject entity, String key){
        BillEntityType entityType = (BillEntityType) entity.getDataEntityType();
        IDataEntityProperty property = entityType.findProperty(key);
        if (property == null){
            return "";
        }
        return property.getDisplayName().getLocaleValue();
    }

}
