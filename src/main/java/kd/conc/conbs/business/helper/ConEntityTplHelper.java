/*
 * Static helpers for contract documents held as DynamicObject data: they derive header amounts
 * (sign, tax and total amounts and their upper-case spellings), find or create the attachment row
 * flagged as main and swap its file, pick our own party, validate business dates, push contracts
 * to performance plans, and keep the performance entry in step with the contract type's pay
 * direction. For amounts, calcHeadAmountWithUpper calls calcHeadAmount, which for amendments adds
 * the source contract's totals read by queryContractHeadAmount, then spells the sums through
 * getUpperAmount. replaceMainContract runs computeMainContractAttachmentRow before
 * updateAttachment and updateByAttachment, so the row exists before its file and derived columns
 * are written. Several methods only delegate to a fresh ConEntityDefaultValueService per call; the
 * class holds no state besides its logger.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.i18n.mservice.utils.AmountConvertResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.service.AutoPushService;
import kd.conc.conbs.business.service.ConEntityDefaultValueService;
import kd.conc.conbs.common.enums.MainPartEnum;
import kd.conc.conbs.common.enums.PayDirectEnum;
import kd.conc.conbs.common.utils.BigDecimalUtil;

public class ConEntityTplHelper {

    /**
     * Shared logger; checkBizDataTime and batchPushConPerform write to it at info level.
     */
    private static final Log log = LogFactory.getLog(ConEntityTplHelper.class);

    /**
     * 补充默认值
     * @param contracts 合同
     */
    public static void completeDefaultValues(List<DynamicObject> contracts) {
        // 补充默认值
        new ConEntityDefaultValueService().completeDefaultValues(contracts);
    }

    /**
     * 获取用户的默认部门id
     * @param user 用户
     * @return 部门id
     */
    public static Long getUserDefaultDeptId(DynamicObject user) {

        // A missing user yields null instead of a lookup, so callers must handle a null department
        // id.
        if (user == null) {
            return null;
        }

        // The primary key is cast to Long, so a user whose key is another type fails here with
        // ClassCastException.
        return UserServiceHelper.getUserMainOrgId((Long) user.getPkValue());
    }

    /**
     * 获取组织默认的结算币种
     * @param org 组织
     * @return 币种id
     */
    public static Long getOrgDefaultSettleCurrencyId(DynamicObject org) {
        return new ConEntityDefaultValueService().getOrgDefaultSettleCurrencyId(org);
    }

    /**
     * 计算合同的金额和大写金额
     * @param conEntity 综合合同(含补充协议，不含框架) conc_conentity
     * @return 金额, <字段标识, 金额>
     */
    public static Map<String, Object> calcHeadAmountWithUpper(DynamicObject conEntity) {

        Map<String, Object> calcResult = new HashMap<>(16);
        // The recalculated amounts are copied in first so that the reads below see derived values
        // rather than the stored fields where both exist.
        calcResult.putAll(calcHeadAmount(conEntity));

        DynamicObject settleCurrency = conEntity.getDynamicObject("settlecurrency");
        // calcHeadAmount puts signallamount only when istax is false; with istax true the stored
        // field value is used instead.
        BigDecimal signAllAmount = (BigDecimal) calcResult.getOrDefault("signallamount",
                conEntity.getBigDecimal("signallamount"));
        // calcHeadAmount always puts totalallamount, so this value comes from its result, and it
        // can be null when the stored gross amount is null and no amendment sum applies.
        BigDecimal totalAllAmount = (BigDecimal) calcResult.getOrDefault("totalallamount",
                conEntity.getBigDecimal("totalallamount"));

        // getUpperAmount gives null when the currency is missing or the amount is blank, so the
        // upper-case field is then cleared.
        String upperSignAllAmount = getUpperAmount(settleCurrency, signAllAmount);

        // Spelling the signed amount once and reusing it below saves a second call to the
        // conversion service when both sums are equal.
        calcResult.put("uppersignallamount", upperSignAllAmount);
        // 计算出的和合计含税金额相同时，含补充协议的大写含税金额与表头的大写含税金额应该相同
        calcResult.put("uppertotalallamount", BigDecimalUtil.equals(signAllAmount, totalAllAmount) ?
                upperSignAllAmount : getUpperAmount(settleCurrency, totalAllAmount));

        return calcResult;
    }

    /**
     * 计算签约税额
     * @param conEntity 综合合同(含补充协议，不含框架) conc_conentity
     * @return 税额
     */
    public static BigDecimal calcSignTaxAmount(DynamicObject conEntity) {

        BigDecimal signAllAmount = conEntity.getBigDecimal("signallamount");
        BigDecimal signAmount = conEntity.getBigDecimal("signamount");
        BigDecimal taxRate = conEntity.getBigDecimal("taxrate");

        // The decimal places of the returned tax come from PerformAmountHelper for this contract.
        int scale = PerformAmountHelper.getAmountScale(conEntity, 10);
        boolean isTax = conEntity.getBoolean("istax");

        // With istax the tax is taken out of the gross signallamount, otherwise it is added on top
        // of the net signamount; for example gross 113 at rate 13 gives 113 / 1.13 = 100, times
        // 0.13 = 13.00 at scale 2.
        return calcTaxAmount(signAllAmount, signAmount, taxRate, scale, isTax);
    }

    /**
     * 金额方向是否一致
     * <p>
     *     方向为空时，与其他可视为一致
     * </p>
     * @param numbers 需比对的金额
     * @return true 一致，false不一致
     */
    public static boolean compareDirect(BigDecimal... numbers) {

        // Fewer than two values can never disagree, so null or a single value counts as
        // consistent.
        if (numbers == null || numbers.length < 2) {
            return true;
        }

        // index stays -1 until a non-blank value is found, and direct then holds that value's
        // signum as the reference direction.
        int index = -1;
        int direct = 0;
        for (int i = 0; i < numbers.length; i++) {
            final BigDecimal number = numbers[i];
            // Values that BigDecimalUtil treats as blank are skipped, so they never set or break
            // the reference direction.
            if (BigDecimalUtil.isNotBlank(number)) {
                index = i;
                direct = number.signum();
                break;
            }
        }

        if (index == -1) {
            // all blank
            return true;
        }

        // Only values after the reference one are compared; for (5, 3, -2) the reference signum is
        // 1 and -2 has signum -1, so the result is false.
        for (int i = index + 1; i < numbers.length; i++) {
            final BigDecimal number = numbers[i];
            if (BigDecimalUtil.isNotBlank(number) && direct != number.signum()) {
                return false;
            }
        }

        return true;
    }

    /**
     * 根据主体类型字段标识转换为枚举
     * @param mainPartType 主体类型字段标识，如：patype、pbtype
     * @return 主体枚举
     */
    public static MainPartEnum convertMainPartByType(String mainPartType) {
        // A null argument throws NullPointerException from the string switch; any unknown key
        // falls back to party A.
        switch (mainPartType) {
            case "patype":
                return MainPartEnum.A;
            case "pbtype":
                return MainPartEnum.B;
            case "pctype":
                return MainPartEnum.C;
            case "pdtype":
                return MainPartEnum.D;
            default:
                return MainPartEnum.A;
        }
    }

    public static Map<String, Object> getMainPartDefaultValues(DynamicObject conEntity, MainPartEnum mainPartEnum) {
        // Delegates to a new ConEntityDefaultValueService on every call.
        return new ConEntityDefaultValueService().getMainPartDefaultValues(conEntity, mainPartEnum);
    }

    /**
     * 获取主合同附件
     *
     * @param entityName  单据标识
     * @param entityId 单据主键
     * @return 附件动态对象
     */
    public static DynamicObject getMainContractAttachment(String entityName, Long entityId) {
        // Returns the base data behind the first file of the main row; null when the bill is not
        // found, has no main row, or that row lists no files.
        DynamicObjectCollection attachments = getMainContractAttachmentCollection(entityName, entityId);
        if (attachments != null && !attachments.isEmpty()) {
            return attachments.get(0).getDynamicObject("fbasedataid");
        }
        return null;
    }

    /**
     * 获取主合同附件列表
     */
    public static DynamicObjectCollection getMainContractAttachmentCollection(String entityName, Long entityId) {

        // The filter requires both the id and a main attachment row, and only the id and
        // attachment entry fields are loaded.
        QFilter filter = new QFilter("id", "=", entityId)
                .and("attentry.ismain", "=", Boolean.TRUE);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityName, "id,attentry.id,attentry.attachment,attentry.ismain"
                , filter.toArray());

        // No matching bill gives null, the same result as a bill without a main row.
        if (bill == null) {
            return null;
        }

        // The loaded bill is scanned again by the overload, which picks the first row with ismain
        // set.
        return getMainContractAttachmentCollection(bill);
    }

    /**
     * 获取主合同附件列表
     *
     * @return {@link DynamicObjectCollection} attachment表体
     */
    public static DynamicObjectCollection getMainContractAttachmentCollection(DynamicObject conEntity) {

        // Null when no attachment row is flagged ismain, so callers cannot tell a missing entry
        // from a missing main row.
        DynamicObject row = getMainContractAttachmentRow(conEntity);
        if (row == null) {
            return null;
        }

        return row.getDynamicObjectCollection("attachment");
    }

    /**
     * 获取主合同附件行
     *
     * @param conEntity 合同单据动态对象
     * @return 主合同附件行
     */
    public static DynamicObject getMainContractAttachmentRow(DynamicObject conEntity) {

        // The entry collection can be absent on a partly loaded object, which gives null rather
        // than an exception.
        DynamicObjectCollection attEntry = conEntity.getDynamicObjectCollection("attentry");
        if (attEntry == null) {
            return null;
        }

        // The first row flagged ismain wins; any later flagged rows are ignored here.
        for (DynamicObject row : attEntry) {
            if (row.getBoolean("ismain")) {
                return row;
            }
        }
        return null;
    }

    /**
     * 获取表体中主合同附件行的行号
     */
    public static int getMainContractAttachmentIndex(DynamicObject conEntity) {
        // Uses the same first-match rule as getMainContractAttachmentRow, so the index always
        // points at the row that method returns; -1 means no entry or no main row.
        DynamicObjectCollection attEntry = conEntity.getDynamicObjectCollection("attentry");
        if (attEntry == null) {
            return -1;
        }
        for (int i = 0; i < attEntry.size(); i++) {
            if (attEntry.get(i).getBoolean("ismain")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 计算主合同附件行
     * <p>
     * 附件表体中存在主合同附件行则返回该行，
     * 否则新增一行主合同附件行并返回该行
     *
     * @param conEntity 合同单据动态对象
     * @return 附件行动态对象
     */
    public static DynamicObject computeMainContractAttachmentRow(DynamicObject conEntity) {

        // Reuses the existing main row when there is one, so repeated calls never add a second
        // main row.
        DynamicObject mainContractRow = getMainContractAttachmentRow(conEntity);

        if (mainContractRow == null) {

            // When the entry is absent, an empty list is set and the property is read back so the
            // rows below are added to the collection the entity itself returns.
            DynamicObjectCollection attEntry = conEntity.getDynamicObjectCollection("attentry");
            if (attEntry == null) {
                conEntity.set("attentry", Collections.emptyList());
                attEntry = conEntity.getDynamicObjectCollection("attentry");
            }

            // An empty entry just gets a new row appended, which is already first.
            if (attEntry.isEmpty()) {
                mainContractRow = attEntry.addNew();
            } else {
                // Otherwise a new row of the entry's type is inserted at index 0 so the main row
                // comes first, and updateEntrySeq then renumbers the sequence because the insert
                // shifts every other row down by one.
                mainContractRow = new DynamicObject(attEntry.getDynamicObjectType());
                attEntry.add(0, mainContractRow);
                DynamicObjectHelper.updateEntrySeq(attEntry);
            }

            // Flagging the row as main lets later lookups find it; atttype is set to the fixed
            // code "2".
            mainContractRow.set("ismain", Boolean.TRUE);
            mainContractRow.set("atttype", "2");
        }

        return mainContractRow;
    }

    /**
     * 根据组织id获取部门id
     * @param orgId id
     * @return id列表
     */
    public static List<Long> getDeptIds(Long orgId) {
        // Fixed view-type codes and the toorg direction are passed to the org service, and
        // includeSelf puts orgId itself into the returned list.
        OrgRelationParam orgRelationParam = new OrgRelationParam();
        orgRelationParam.setFromViewType("15");
        orgRelationParam.setToViewType("01");
        orgRelationParam.setOrgId(orgId);
        orgRelationParam.setDirectViewType("toorg");
        orgRelationParam.setIncludeSelf(true);
        return OrgUnitServiceHelper.getBizRelationOrgIds(orgRelationParam);
    }

    /**
     * 带出配置中设置的默认结算方式
     * @return 值
     */
    public static DynamicObject getDefaultSettleType() {
        // Delegates to a new ConEntityDefaultValueService on every call.
        return new ConEntityDefaultValueService().getDefaultSettleType();
    }

    /**
     * 获取用户的部门id
     */
    public static List<Long> getUserDeptIds(DynamicObject user) {

        // A null user or a missing department entry both give an empty immutable list, so callers
        // must not add to the result.
        if (user == null) {
            return Collections.emptyList();
        }

        DynamicObjectCollection deptEntry = user.getDynamicObjectCollection("entryentity");
        if (deptEntry == null) {
            return Collections.emptyList();
        }

        // One id per entry row, in entry order, with duplicates kept.
        return deptEntry.stream().map(row -> row.getLong("dpt_id"))
                .collect(Collectors.toList());
    }

    /**
     * 获取表格附件字段的表名
     */
    public static String getAttachmentFieldTable(String entityName) {
        // Reads the alias of the attachment property from the cached entity metadata for the given
        // entity.
        return EntityMetadataCache.getDataEntityType(entityName)
                .findProperty("attachment")
                .getAlias();
    }

    /**
     * 获取默认是否评审
     * @param conForm 合同成立方式
     * @param conType 合同类型
     * @return 是否评审
     */
    public static Boolean getDefaultIsReview(String conForm, DynamicObject conType) {
        // Formation type "C" is never reviewed regardless of contract type; otherwise
        // ContractTypeHelper decides, and the boxed result is never null.
        return !"C".equals(conForm) && ContractTypeHelper.enableReview(conType);
    }

    /**
     * 计算合计税额
     * @param conEntity 综合合同(含补充协议，不含框架) conc_conentity
     * @return 税额
     */
    public static BigDecimal calcTotalTaxAmount(DynamicObject conEntity) {

        BigDecimal totalAllAmount = conEntity.getBigDecimal("totalallamount");
        BigDecimal totalAmount = conEntity.getBigDecimal("totalamount");
        BigDecimal taxRate = conEntity.getBigDecimal("taxrate");

        // Same scale rule as calcSignTaxAmount, but the base is the total fields, so amendment
        // totals are taxed as a whole.
        int scale = PerformAmountHelper.getAmountScale(conEntity, 10);
        boolean isTax = conEntity.getBoolean("istax");

        // With istax the tax is taken out of totalallamount, otherwise it is computed on
        // totalamount.
        return calcTaxAmount(totalAllAmount, totalAmount, taxRate, scale, isTax);
    }

    /**
     * 计算合计金额
     * @param totalAllAmount 合计含税金额
     * @param totalTaxAmount 合计税额
     * @return 合计金额
     */
    public static BigDecimal calcTotalAmount(BigDecimal totalAllAmount, BigDecimal totalTaxAmount) {

        // Either input null gives zero rather than null; for example 113 minus 13 gives 100.
        if (totalAllAmount == null || totalTaxAmount == null) {
            return BigDecimal.ZERO;
        }
        return totalAllAmount.subtract(totalTaxAmount);
    }

    /**
     * 获取税率表中的税率
     * @param taxRate 税率
     * @return 比例
     */
    public static BigDecimal getTaxRate(DynamicObject taxRate) {
        // Delegates to a new ConEntityDefaultValueService on every call.
        return new ConEntityDefaultValueService().getTaxRate(taxRate);
    }

    /**
     * 计算合计含税金额
     * @param totalAmount 合计金额
     * @param totalTaxAmount 合计税额
     * @return 合计含税金额
     */
    public static BigDecimal calcTotalAllAmount(BigDecimal totalAmount, BigDecimal totalTaxAmount) {

        // Either input null gives zero; for example 100 plus 13 gives 113.
        if (totalAmount == null || totalTaxAmount == null) {
            return BigDecimal.ZERO;
        }
        return totalAmount.add(totalTaxAmount);
    }

    /**
     * 计算合同表头所有金额
     * 含补充协议
     * @param conEntity 综合合同(含补充协议，不含框架) conc_conentity
     * @return {@link HashMap< String, BigDecimal >} <key 字段名称，value 字段值>
     */
    public static Map<String, BigDecimal> calcHeadAmount(DynamicObject conEntity) {

        // 是否含税
        boolean isTax = conEntity.getBoolean("istax");
        // 签约税额
        BigDecimal signTaxAmount = conEntity.getBigDecimal("signtaxamount");
        // 计算结果
        Map<String, BigDecimal> calcResult = new HashMap<>(4);
        // 不含税合同总金额
        BigDecimal totalAmount = conEntity.getBigDecimal("signamount");
        // 含税合同总金额
        BigDecimal totalAllAmount = conEntity.getBigDecimal("signallamount");

        // The entered side is kept and only the other one is derived and returned: with istax,
        // signallamount 113 and signtaxamount 13 give signamount 100, and without it signamount
        // 100 plus tax 13 gives signallamount 113.
        if (isTax) {
            BigDecimal signAmount = calcSignAmount(conEntity.getBigDecimal("signallamount"), signTaxAmount);
            calcResult.put("signamount", signAmount);
            totalAmount = signAmount;
        } else {
            BigDecimal signAllAmount = calcSignAllAmount(conEntity.getBigDecimal("signamount"), signTaxAmount);
            calcResult.put("signallamount", signAllAmount);
            totalAllAmount = signAllAmount;
        }

        // An amendment's totals are its own sign values plus the source contract's totals, read by
        // amdsourcebillid; an id of 0 yields an empty map, so the totals stay the contract's own.
        if (isAmendmentContract(conEntity)) {
            // 补充协议还需要原合同的总金额
            Map<String, BigDecimal> headAmountMap = queryContractHeadAmount(conEntity.getLong("amdsourcebillid"));
            // Nulls are turned into zero before adding, and BigDecimalUtil.getNotNull guards
            // missing source values; for example own amount 100 and source total 500 give a
            // totalamount of 600.
            if (totalAmount == null) {
                totalAmount = BigDecimal.ZERO;
            }
            // 合计金额 = 本合同签约金额+原合同合计金额
            totalAmount = totalAmount.add(BigDecimalUtil.getNotNull(headAmountMap.get("totalamount")));
            if (signTaxAmount == null) {
                signTaxAmount = BigDecimal.ZERO;
            }
            // 合计税额 = 本合同签约税额+原合同合计税额
            signTaxAmount = signTaxAmount.add(BigDecimalUtil.getNotNull(headAmountMap.get("totaltaxamount")));
            if (totalAllAmount == null) {
                totalAllAmount = BigDecimal.ZERO;
            }
            // 合计含税金额 = 本合同签约含税金额+原合同合计含税金额
            totalAllAmount = totalAllAmount.add(BigDecimalUtil.getNotNull(headAmountMap.get("totalallamount")));
        }

        // Outside amendments the totals equal the sign values, and totaltaxamount is the stored
        // signtaxamount as it is, which can be null.
        calcResult.put("totalamount", totalAmount);
        calcResult.put("totaltaxamount", signTaxAmount);
        calcResult.put("totalallamount", totalAllAmount);

        return calcResult;
    }

    /**
     * 计算签约金额
     * @param signAllAmount 签约含税金额
     * @param signTaxAmount 签约税额
     * @return 签约金额
     */
    public static BigDecimal calcSignAmount(BigDecimal signAllAmount, BigDecimal signTaxAmount) {

        // Either input null gives zero rather than null, so the result can always be written back.
        if (signAllAmount == null || signTaxAmount == null) {
            return BigDecimal.ZERO;
        }
        return signAllAmount.subtract(signTaxAmount);
    }

    /**
     * 计算签约含税金额
     * @param signAmount 签约金额
     * @param signTaxAmount 签约税额
     * @return 签约含税金额
     */
    public static BigDecimal calcSignAllAmount(BigDecimal signAmount, BigDecimal signTaxAmount) {

        // Either input null gives zero rather than null, so the result can always be written back.
        if (signAmount == null || signTaxAmount == null) {
            return BigDecimal.ZERO;
        }
        return signAmount.add(signTaxAmount);
    }

    /**
     * 根据合同id查询合同头金额相关字段: 合计金额(totalamount)、合计税额(totaltaxamount)、合计含税金额(totalallamount)
     *
     * @param id 合同id
     * @return {@code Map<字段key, 字段值> }
     */
    private static Map<String, BigDecimal> queryContractHeadAmount(long id) {
        Map<String, BigDecimal> headAmountMap = new HashMap<>(8);
        // An id of 0 means no source contract, so an empty map is returned without querying.
        if (id == 0) {
            return headAmountMap;
        }
        QFilter filter = new QFilter("id", "=", id);
        // The joiner builds the select list "id,totalamount,totaltaxamount,totalallamount" with no
        // prefix or suffix.
        StringJoiner joiner = new StringJoiner(",", "", "");
        joiner.add("id");
        joiner.add("totalamount");
        joiner.add("totaltaxamount");
        joiner.add("totalallamount");
        // Queries mscon_contract under a named algorithm key; try-with-resources closes the
        // DataSet even when reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ConEntityTplHelper#queryContractHeadAmount",
                "mscon_contract", joiner.toString(), filter.toArray(), null)) {
            // Only the first row is read; when none matches, the map stays empty and the caller
            // adds nothing.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                headAmountMap.put("totalamount", row.getBigDecimal("totalamount"));
                headAmountMap.put("totaltaxamount", row.getBigDecimal("totaltaxamount"));
                headAmountMap.put("totalallamount", row.getBigDecimal("totalallamount"));
            }
        }
        return headAmountMap;
    }

    /**
     * 获取主附件地址
     *
     * @param attEntry 附件表动态对象类型
     * @return 附件地址
     */
    public static String getMainAttachmentUrl(DynamicObjectCollection attEntry) {
        // A null entry gives null rather than an exception.
        if (attEntry == null) {
            return null;
        }

        for (DynamicObject row : attEntry) {
            // Only the first main row is examined: if its file list is empty or its first file has
            // no base data, null is returned without trying later main rows.
            if (row.getBoolean("ismain")) {

                DynamicObjectCollection attachmentList = row.getDynamicObjectCollection("attachment");

                if (attachmentList == null || attachmentList.isEmpty()) {
                    return null;
                }

                // The URL always comes from the first file of the main row.
                DynamicObject attachment = attachmentList.get(0)
                        .getDynamicObject("fbasedataid");

                if (attachment == null) {
                    return null;
                }

                return attachment.getString("url");
            }
        }

        return null;
    }

    /**
     * 删除主合同附件
     */
    public static DynamicObjectCollection removeMainContractRow(DynamicObjectCollection attEntry) {

        // Every row flagged ismain is removed in place, and the same collection is returned; null
        // stays null.
        if (attEntry != null) {
            attEntry.removeIf(row -> row.getBoolean("ismain"));
        }

        return attEntry;
    }

    /**
     * 替换上传主合同
     *
     * @param conEntity      业务对象单据动态对象
     * @param attachmentInfo 附件信息
     * @param pageId 新的页面id
     */
    public static void replaceMainContract(DynamicObject conEntity, Map<String, Object> attachmentInfo,
                                           String pageId) {

        // 将附件信息复制为附件字段的临时附件
        DynamicObject newTempAttachment = ConAttachmentHelper.copyToTempAttachmentField(attachmentInfo,
                conEntity.getDataEntityType().getName(),
                pageId, "attachment");

        // 获取或新增主合同附件行
        DynamicObject mainContractRow = computeMainContractAttachmentRow(conEntity);

        // 更新附件表附件字段
        updateAttachment(mainContractRow, newTempAttachment);
    }

    /**
     * 金额转大写
     * @param currency 币别
     * @param amount 金额
     * @return 大写金额
     */
    public static String getUpperAmount(DynamicObject currency, BigDecimal amount) {
        // Without a currency the number format is unknown, so no spelling is attempted.
        if (currency == null) {
            return null;
        }
        // Blank amounts give null rather than a spelled zero.
        if (BigDecimalUtil.isBlank(amount)) {
            return null;
        }

        String lang;
        // Only the exact tag zh-CN gets Chinese; every other language, including other Chinese
        // tags, gets English.
        if ("zh-CN".equals(RequestContext.get().getLang().getLangTag())) {
            lang = "ZH";
        } else {
            lang = "EN";
        }

        // The allowed decimal places come from the currency through AmountHelper.
        int amountScale = AmountHelper.getAmountScale(currency, 10);

        // Only extra decimals are trimmed; with two places 12.345 is rounded using
        // BigDecimalUtil.DEFAULT_ROUNDING, while 12.3 is left as is.
        if (amount.scale() > amountScale) {
            amount = amount.setScale(amountScale, BigDecimalUtil.DEFAULT_ROUNDING);
        }

        // The currency number and the amount's string form are passed to the i18n conversion
        // service.
        AmountConvertResult result = I18nServiceHelper.amountConvertUppercase(lang, currency.getString("number"), amount.toString(), "false");
        // A failed conversion gives null; the failure reason is not passed on.
        if (result.isSuccess()) {
            return result.getResult();
        }
        return null;
    }

    /**
     * 计算税率
     * @param conEntity conc_entity
     * @return 税率
     */
    public static BigDecimal calcTaxRate(DynamicObject conEntity) {

        BigDecimal signTaxAmount = conEntity.getBigDecimal("signtaxamount");
        BigDecimal signAmount = conEntity.getBigDecimal("signamount");

        // A blank tax or net amount gives a zero rate, which also avoids dividing by zero.
        if (BigDecimalUtil.isBlank(signTaxAmount) || BigDecimalUtil.isBlank(signAmount)) {
            // 签约税额或签约金额为空
            return BigDecimal.ZERO;
        }

        // The rate is a percentage, tax times 100 over net with two decimals; for example tax 13
        // on net 100 gives 13.00.
        return BigDecimalUtil.x100(signTaxAmount).divide(signAmount, 2, BigDecimalUtil.DEFAULT_ROUNDING);
    }

    /**
     * 合计税额是否大于合计含税金额
     * @return true 是，false 否
     */
    public static boolean isErrorTotalTaxAmount(DynamicObject entity) {

        // The comparison is BigDecimalUtil.largeThan of the tax against the gross total.
        return BigDecimalUtil.largeThan(entity.getBigDecimal("totaltaxamount"), entity.getBigDecimal("totalallamount"));
    }

    /**
     * 付款合同的主体类型为客户，或收款合同的主体类型为供应商
     * @param payDirect 合同性质
     * @param mainPartType 主体类型
     * @return true 是，false 否
     */
    public static boolean isErrorPayDirectWithMainPartType(String payDirect, String mainPartType) {
        // && binds tighter than ||, so this is (pay and customer) or (receive and supplier).
        return PayDirectEnum.PAY.getValue().equals(payDirect) && "bd_customer".equals(mainPartType)
                || PayDirectEnum.REC.getValue().equals(payDirect) && "bd_supplier".equals(mainPartType);
    }

    /**
     * 是否计算的默认税率
     * @param conEntity 综合合同
     * @return true 是，false 否
     */
    public static boolean isComTaxRate(DynamicObject conEntity) {
        return conEntity.getBoolean("iscomptaxrate");
    }

    /**
     * 批量获取单据与履约计划的关联关系
     * @param dataEntities 单据
     * @return <合同内码, <履约内码, 中间表内码>>
     */
    public static Map<Long, Map<Long, String>> getConPerformLinkIdMap(DynamicObject... dataEntities) {
        // The entity name is taken from the first element, so all entities should share one type
        // and an empty array fails on element 0; keys are cast to Long.
        return BotpHelper.getDownRelationMap(dataEntities[0].getDataEntityType().getName(),
                Arrays.stream(dataEntities)
                        .map(entity -> (Long) entity.getPkValue())
                        .toArray(Long[]::new), "mscon_performplanout", "mscon_performplanin");
    }

    /**
     * 获取默认合同类型
     * <p>
     *     如果modelContractId对应的模板有合同类型则，返回合同类型否则
     *     返回默认配置中的默认合同类型
     * </p>
     * @param entityNumber 单据标识
     * @param modelContractId 模板id
     * @return 合同类型
     */
    public static DynamicObject getDefaultConType(String entityNumber, Long modelContractId) {
        // Delegates to a new ConEntityDefaultValueService on every call.
        return new ConEntityDefaultValueService().getDefaultConType(entityNumber, modelContractId);
    }

    /**
     * 计算税金
     * @param amountAndTax 含税金额
     * @param amount 不含税金额
     * @param taxRate 税率
     * @param scale 精度
     * @param isTax 是否含税
     * @return 税金
     */
    private static BigDecimal calcTaxAmount(BigDecimal amountAndTax, BigDecimal amount, BigDecimal taxRate, int scale, boolean isTax) {
        // With isTax the gross amount is the base, otherwise the net one; the other amount is
        // ignored.
        return calcTaxAmount(isTax ? amountAndTax : amount, taxRate, scale, isTax);
    }

    /**
     * 计算税额
     * @param amount 计算基准金额
     * @param taxRate 税率
     * @param scale 小数位数
     * @param isTax 是否含税
     * @return 税金
     */
    private static BigDecimal calcTaxAmount(BigDecimal amount, BigDecimal taxRate, int scale, boolean isTax) {

        // A blank base or rate gives zero tax.
        if (BigDecimalUtil.isBlank(amount) || BigDecimalUtil.isBlank(taxRate)) {
            return BigDecimal.ZERO;
        }

        // The rate arrives as a percentage and is turned into a fraction, so 13 becomes 0.13.
        taxRate = BigDecimalUtil.div100(taxRate);

        // The gross is split at 10 places first and rounded only at the end; 113 / 1.13 =
        // 100.0000000000, times 0.13 = 13.00 at scale 2.
        if (isTax) {
            // 1 + 税率
            return amount.divide(BigDecimalUtil.ONE.add(taxRate), 10, BigDecimalUtil.DEFAULT_ROUNDING)
                    .multiply(taxRate)
                    .setScale(scale, BigDecimalUtil.DEFAULT_ROUNDING);
        }

        // Net base: 100 times 0.13 gives 13, then set to the requested scale.
        return amount.multiply(taxRate)
                .setScale(scale, BigDecimalUtil.DEFAULT_ROUNDING);
    }

    /**
     * 更新表体附件
     *
     * @param mainContractRow 主合同附件行
     * @param newAttachment   新附件
     */
    private static void updateAttachment(DynamicObject mainContractRow, DynamicObject newAttachment) {

        // The row's attachment list must exist; only its first file is replaced and any further
        // files stay as they are.
        DynamicObjectCollection attachmentList = mainContractRow.getDynamicObjectCollection("attachment");
        DynamicObject attachment;

        // 更新附件字段
        if (attachmentList.isEmpty()) {
            // An empty list gets a new element to hold the file.
            attachment = attachmentList.addNew();
        } else {
            attachment = attachmentList.get(0);
        }
        attachment.set("fbasedataid", newAttachment);

        // The derived columns are refreshed after the file is set so they describe the new file.
        updateByAttachment(mainContractRow);
    }

    /**
     * 根据主合同附件字段更新其他附件字段
     *
     * @param mainContractRow 主合同附件行
     */
    private static void updateByAttachment(DynamicObject mainContractRow) {

        // If the list is empty, the name, uploader and upload time columns are cleared to null.
        DynamicObjectCollection attachmentList = mainContractRow.getDynamicObjectCollection("attachment");
        String fileName = null;
        Long uploaderId = null;
        Date uploadTime = null;

        // 更新其他附件字段
        if (attachmentList != null && !attachmentList.isEmpty()) {

            // Uploader and time come from the last file while updateAttachment writes the first;
            // with a single file both are the same file.
            DynamicObject attachment = attachmentList
                    .get(attachmentList.size() - 1)
                    .getDynamicObject("fbasedataid");

            uploaderId = attachment.getLong("creator_id");
            // The creator reference is reloaded from cache by creator_id so it is a full user
            // object for that id.
            attachment.set("creator",
                    BusinessDataServiceHelper.loadSingleFromCache(uploaderId, "bos_user", "id"));
            uploadTime = attachment.getDate("createtime");
            // The name column lists every file in the row, built by ConAttachmentHelper.
            fileName = ConAttachmentHelper.buildAttachmentNames(attachmentList);
        }

        // 更新部分附件字段
        mainContractRow.set("attachname", fileName);
        mainContractRow.set("uploader_id", uploaderId);
        mainContractRow.set("uploadtime", uploadTime);
    }

    /**
     * 校验单据的业务日期
     * @param model 单据
     * @param checkType 校验类型
     * @return 校验失败信息
     */
    public static String checkBizDataTime(IDataModel model, String checkType) {
        Object biztime = model.getValue("biztime");
        Object biztimebegin = model.getValue("biztimebegin");
        Object biztimeend = model.getValue("biztimeend");
        StringBuilder builder = new StringBuilder();
        // Nothing is checked until an end date is set, so an empty end date always passes.
        if (!ObjectUtils.isEmpty(biztimeend)) {
            // 截止日期不为空时，校验截止日期不早于签订日期和起始日期
            if ((checkType.equalsIgnoreCase("biztimeend") || checkType.equalsIgnoreCase("biztime")) && biztime != null) {
                // Values are cast to Date; an end date equal to the sign date passes, and only an
                // earlier one fails.
                if (((Date) biztimeend).compareTo((Date) biztime) < 0) {
                    log.info("截止日期：{}, 签订日期：{}", String.valueOf(biztimeend), String.valueOf(biztime));
                    builder.append(ResManager.loadKDString("必须满足“签订日期”小于等于“截止日期”，请修改后重试。", "ConEntityTplHelper_0",
                            "conc-conbs", new Object[0]));
                    // The line break separates this message from the start-date message that may
                    // follow.
                    builder.append("\r\n");
                }
            }
            if ((checkType.equalsIgnoreCase("biztimeend") || checkType.equalsIgnoreCase("biztimebegin")) && biztimebegin != null) {
                if (((Date) biztimeend).compareTo((Date) biztimebegin) < 0) {
                    log.info("截止日期：{}, 起始日期：{}", String.valueOf(biztimeend), String.valueOf(biztimebegin));
                    builder.append(ResManager.loadKDString("必须满足“起始日期”小于等于“截止日期”，请修改后重试。", "ConEntityTplHelper_1",
                            "conc-conbs", new Object[0]));
                }
            }
            // Trimming drops the trailing line break when only the first message was added; an
            // empty result returns null.
            String msg = builder.toString().trim();
            if (!"".equals(msg)) {
                return msg;
            }
        }
        return null;
    }

    /**
     * 批量按合同内码推送履约计划
     * @param dataEntities 合同
     * @return 结果
     */
    public static Map<Long, String> batchPushConPerform(DynamicObject[] dataEntities) {
        // The map is sized to twice the number of contracts.
        Map<Long, String> pushResult = new HashMap<>(dataEntities.length << 1);
        // Contracts are grouped by their type's performance entity so each target entity is pushed
        // once.
        Map<String, List<DynamicObject>> performEntityMap = groupByPerformEntity(dataEntities);
        for (Map.Entry<String, List<DynamicObject>> entry : performEntityMap.entrySet()) {
            String performEntity = entry.getKey();
            // The "" group holds contracts without a type or without a configured entity; they are
            // skipped and get no result entry.
            if (StringUtils.isEmpty(performEntity)) {
                continue;
            }
            // One AutoPushService per target entity, marked with the contract_push_perform
            // parameter before pushing.
            AutoPushService autoPushService = new AutoPushService(entry.getValue(), performEntity);
            // 合同生成履约计划
            autoPushService.addCustomParam("contract_push_perform", "true");
            autoPushService.autoPush();
            // Only what getErrorMessageMap reports for each group is returned.
            pushResult.putAll(autoPushService.getErrorMessageMap());
        }
        log.info("batchPushConPerform 结果：" + pushResult);
        return pushResult;
    }

    /**
     * 获取主体字符串范围
     * <pre>
     *     若主体个数为2，只有AB
     *     若主体个数为3，只有ABC
     *     若主体个数为4，有ABCD
     *     默认为ABCD
     * </pre>
     * @see MainPartEnum
     * @param mainPartNum 主体个数
     * @return 主体字符串范围, 如ABCD
     */
    public static String getSelfPositionRangeStr(String mainPartNum) {

        // A null count gives the full range ABCD.
        if (mainPartNum == null) {
            return "ABCD";
        }

        // "1" gives AB and "2" gives ABC; every other value, including "3" and "4", gives ABCD.
        switch (mainPartNum) {
            case "1":
                return "AB";
            case "2":
                return "ABC";
            default:
                return "ABCD";
        }
    }

    /**
     * 获取主体类型字段名
     * @param key 主体字段名，如 parta
     * @return 主体类型字段名，如 patype
     */
    public static String getMainPartType(String key) {
        // A null key throws NullPointerException from the string switch; any unknown key falls
        // back to patype.
        switch (key) {
            case "parta":
                return "patype";
            case "partb":
                return "pbtype";
            case "partc":
                return "pctype";
            case "partd":
                return "pdtype";
            default:
                return "patype";
        }
    }

    /**
     * 选取我方主体
     * @param conEntity 合同
     * @return 我方主体，如 A
     */
    public static String electSelfPosition(DynamicObject conEntity) {

        // The combo default of selfposition is read from the entity metadata, not from the current
        // value.
        String defaultValue = (String) ((ComboProp) conEntity.getDataEntityType().getProperties().get("selfposition")).getDefValue();
        // An unknown default gives null and falls through to the scan below.
        MainPartEnum mainPartEnum = MainPartEnum.get(defaultValue);
        // 如果选中的我方主体与主体类型相符
        if (mainPartEnum != null && "bos_org".equals(conEntity.getString(mainPartEnum.getMainPartTypeKey()))) {
            return defaultValue;
        }

        // 按照 A,B,C,D 顺序，找到第一个为我方主体的选为我方主体
        if ("bos_org".equals(conEntity.getString("patype"))) {
            return "A";
        }
        if ("bos_org".equals(conEntity.getString("pbtype"))) {
            return "B";
        }
        if ("bos_org".equals(conEntity.getString("pctype"))) {
            return "C";
        }
        if ("bos_org".equals(conEntity.getString("pdtype"))) {
            return "D";
        }
        return null;
    }

    /**
     * 按照履约实体分组
     * @param conEntities 合同
     * @return 合同列表
     */
    private static Map<String, List<DynamicObject>> groupByPerformEntity(DynamicObject[] conEntities) {
        // groupingBy collects into a map with no defined key order, so groups are pushed in no
        // fixed sequence.
        return Arrays.stream(conEntities)
                .collect(
                        Collectors.groupingBy(
                                ConEntityTplHelper::getPerformEntityNumber,
                                Collectors.toList()
                                                             )
                        );
    }

    /**
     * 获取合同类型对应的履约实体
     * @param conEntity 合同
     * @return 履约实体
     */
    private static String getPerformEntityNumber(DynamicObject conEntity) {

        // A missing type or entity number both map to "", which makes batchPushConPerform skip
        // those contracts.
        DynamicObject conType = conEntity.getDynamicObject("conttype");
        if (conType == null) {
            return "";
        }
        String entityNumber = ContractTypeHelper.getPerformEntityNumber(conType);
        return entityNumber == null ? "" : entityNumber;
    }

    /**
     * 合同存在组织类型主体
     * @param conEntity 合同
     * @param mainPartTypeKeys 主体类型字段标识, 如 patype
     * @return true 存在，否则为 false
     */
    public static boolean existOrgMainPartType(DynamicObject conEntity, String... mainPartTypeKeys) {
        // A null array gives false, and so does an empty one, since the loop never runs.
        if (mainPartTypeKeys == null) {
            return false;
        }
        for (String mainPartTypeKey : mainPartTypeKeys) {
            if ("bos_org".equals(conEntity.getString(mainPartTypeKey))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 初始化合同名称标签
     * @param view 视图
     * @param model 模型
     */
    public static void initContractNameLabel(IFormView view, IDataModel model) {

        // Forms without the contractname control are left alone.
        Control contractName = view.getControl("contractname");
        if (ObjectUtils.isEmpty(contractName)) {
            return;
        }

        // The control is cast to Label, so a control of another type would fail here.
        Label contractNameLabel = (Label) contractName;

        String entityName = model.getDataEntityType().getName();
        String billNameField = "billname";
        // Change bills of type mscon_xcontract keep their name in changebillname.
        if ("mscon_xcontract".equals(entityName)) {
            billNameField = "changebillname";
        }

        OrmLocaleValue billName = (OrmLocaleValue) model.getValue(billNameField);
        String result = "";
        if (!ObjectUtils.isEmpty(billName)) {
            String billNameStr = billName.getLocaleValue();
            if (!StringUtils.isEmpty(billNameStr)) {
                // Names longer than 30 characters are cut to their first 30 plus "...", so a
                // 35-character name shows as 33 characters.
                result = billNameStr.length() > 30 ? billNameStr.substring(0, 30) + "..." : billNameStr;
            }
        }

        // An empty or missing name clears the label text.
        contractNameLabel.setText(result);
    }

    /**
     * 是否补充协议
     * @param entity 合同
     * @return true 是，false 否
     */
    public static boolean isAmendmentContract(DynamicObject entity) {
        // Conmprop "C" marks an amendment, which drives the total summing in calcHeadAmount.
        return "C".equals(entity.getString("conmprop"));
    }

    /**
     * 更新表体里的履约阶段类型
     * @param conType 合同类型
     * @param model model
     * @param isChangeConType 是否更新合同类型
     */
    public static void updatePerformStageType(DynamicObject conType, IDataModel model, boolean isChangeConType) {
        // Pay maps to conbs_paynode and receive to conbs_recvnode; any other direction or a null
        // type gives "".
        String performStageType = "";
        if (conType != null) {
            String payDirect = conType.getString("paydirect");
            if (PayDirectEnum.PAY.getValue().equals(payDirect)) {
                performStageType = "conbs_paynode";
            } else if (PayDirectEnum.REC.getValue().equals(payDirect)) {
                performStageType = "conbs_recvnode";
            }
        }
        DynamicObjectCollection performEntry = model.getDataEntity(true).getDynamicObjectCollection("performentry");
        // A null or empty entry means nothing to update.
        if (ObjectUtils.isEmpty(performEntry)) {
            return;
        }
        for (int i = 0; i < performEntry.size(); i++) {
            DynamicObject entryRow = performEntry.get(i);
            String oldPerformStageType = entryRow.getString("performstagetype");
            // Every row is overwritten through the model by row index, even when its value does
            // not change.
            model.setValue("performstagetype", performStageType, i);
            // performstage is cleared only on a contract-type change that alters the row's stage
            // type.
            if (isChangeConType && !performStageType.equals(oldPerformStageType)) {
                model.setValue("performstage", null, i);
            }
        }
    }

    /**
     * 更新表体里的履约阶段类型
     * @param model model
     * @param e AfterAddRowEventArgs
     */
    public static void updatePerformStageType(IDataModel model, AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        RowDataEntity[] rowEntities = e.getRowDataEntities();
        DynamicObject conType = (DynamicObject) model.getValue("conttype");
        String performStageType = "";
        if (conType != null) {
            String payDirect = conType.getString("paydirect");
            if (PayDirectEnum.PAY.getValue().equals(payDirect)) {
                performStageType = "conbs_paynode";
            } else if (PayDirectEnum.REC.getValue().equals(payDirect)) {
                performStageType = "conbs_recvnode";
            }
        }
        // Only new rows of performentry are handled; other entries are ignored.
        if ("performentry".equals(name) && rowEntities.length > 0) {
            for (RowDataEntity rowEntity : rowEntities) {
                DynamicObject row = rowEntity.getDataEntity();
                // Only rows whose stage type is still empty are filled, so values set while adding
                // rows are kept.
                if (ObjectUtils.isEmpty(row.getString("performstagetype"))) {
                    String oldPerformStageType = row.getString("performstagetype");
                    model.setValue("performstagetype", performStageType, rowEntity.getRowIndex());
                    // The stage is cleared unless the new stage type equals the old value.
                    if (!performStageType.equals(oldPerformStageType)) {
                        model.setValue("performstage", null, rowEntity.getRowIndex());
                    }
                }
            }
        }
    }

    /**
     * 设置计划履约页签可见性
     * @param conType 合同类型
     * @param model 模型
     * @param view 视图
     */
    public static void setPerformEntryVisibility(DynamicObject conType, IDataModel model, IFormView view) {
        boolean isShow = false;
        if (conType != null) {
            String payDirect = conType.getString("paydirect");
            // The tab is shown only for pay or receive contract types.
            if (PayDirectEnum.PAY.getValue().equals(payDirect) || PayDirectEnum.REC.getValue().equals(payDirect)) {
                isShow = true;
            }
        }
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection performEntry = dataEntity.getDynamicObjectCollection("performentry");
        // Hiding the tab also clears every performance row from the data, not only from view.
        if (!isShow) {
            performEntry.clear();
        }
        view.setVisible(isShow, "performtabpageap");
    }

}
