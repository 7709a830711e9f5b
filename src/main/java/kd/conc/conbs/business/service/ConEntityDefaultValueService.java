/*
 * Fills empty fields on contract documents with default values. completeDefaultValues first runs
 * the header defaults in a fixed order: status, version, contract type, preview flag, sign model,
 * contract property, user, department, settlement currency, settlement type, settlement
 * organisation, amounts and parties. It then sets defaults on the perform entry rows. Later steps
 * read fields that earlier steps set, so the order matters. Two per-instance caches avoid repeated
 * lookups: one for the single default settlement type and one for the contract type of each
 * contract model. Party defaults come from the supplier/customer/counterpart path or the
 * organisation path, chosen by each party's type field.
 */
package kd.conc.conbs.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.CurrencyHelper;
import kd.conc.conbs.business.helper.PerformAmountHelper;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.conbs.common.enums.MainPartEnum;
import kd.conc.conbs.common.utils.BigDecimalUtil;

/**
 * 合同录入页面默认值服务
 */
public class ConEntityDefaultValueService {

    /**
     * Appended to a reference property name so the reference can be set by primary key alone, as
     * with settleorg_id.
     */
    private static final String OBJECT_ID_SUFFIX = "_id";

    /**
     * 默认结算方式缓存，未找到唯一默认结算方式时为空列表
     */
    private List<DynamicObject> defaultSettleCurrencyList;

    /**
     * 合同模型和合同类型的缓存
     */
    private final Map<Long, DynamicObject> modelIdConTypeCache = new HashMap<>();

    /**
     * 完成合同录入页面默认值
     * 
     * @param contracts 合同单据待完成默认值的合同单据集合
     */
    public void completeDefaultValues(List<DynamicObject> contracts) {
	// Each contract is filled in list order and shares this instance's caches. An empty list does
	// nothing.
	for (DynamicObject contract : contracts) {
	    this.completeDefaultValues(contract);
	}
    }

    /**
     * 获取组织默认本币币别
     * 
     * @param org 组织单据
     * @return 本币BD_Currency. id
     */
    public Long getOrgDefaultSettleCurrencyId(DynamicObject org) {

	// A null organisation gives null, so setDefaultSettleCurrency leaves the currency unset.
	if (org == null) {
	    return null;
	}

	Map<String, Long> currencyAndExRateMap =
	    CurrencyHelper.getCurrencyAndExRateTable((Long)org.getPkValue());

	if (currencyAndExRateMap == null) {
	    return null;
	}

	// This is null when the rate table has no baseCurrencyID entry.
	return currencyAndExRateMap.get("baseCurrencyID");
    }

    /**
     * 获取主体默认值
     * 
     * @param conEntity   合同单据
     * @param mainPartEnum 主体枚举
     * @return 获取主体默认值合集
     */
    public Map<String, Object> getMainPartDefaultValues(DynamicObject conEntity, MainPartEnum mainPartEnum) {

	// The property name is built from the party key; for a key of c it is pctype, the field
	// setDefaultMainPartNum clears.
	String mainPartType = conEntity.getString("p" + mainPartEnum.getKey() + "type");

	// The null check is needed because switching on a null String throws NullPointerException.
	if (mainPartType != null) {

	    switch (mainPartType) {
		// 主体类型：供应商、客户、交易对手
		case "bd_supplier":
		case "bd_customer":
		case "mscon_counterpart":
		    // Suppliers, customers and counterparts share one loader that also finds a default
		    // contact.
		    return this.getMainPartDefaultValuesBySupplier(conEntity, mainPartEnum);

		// 主体类型：组织
		case "bos_org":
		    // Organisation parties get the name only.
		    return this.getMainPartDefaultValuesByOrg(conEntity, mainPartEnum);

		// Any other type string gets no defaults.
		default:
		    break;
	    }
	}

	// 未匹配到主体类型，直接返回空
	return Collections.emptyMap();
    }

    /**
     * 根据组织，获取主体默认值
     *
     * @param conEntity    合同单据
     * @param mainPartEnum 主体枚举
     */
    public Map<String, Object> getMainPartDefaultValuesByOrg(DynamicObject conEntity, MainPartEnum mainPartEnum) {
	// 返回结果Map
	Map<String, Object> defaultValues = new HashMap<>(16);
	String mainPartEnumKey = mainPartEnum.getKey();

	// 获取主体对应实体储存信息
	DynamicObject mainPart = conEntity.getDynamicObject("part" + mainPartEnumKey);

	String partName = null;

	if (mainPart != null) {
	    // 从缓存重新加载主体信息
	    mainPart = BusinessDataServiceHelper.loadSingleFromCache(mainPart.getPkValue(),
		mainPart.getDynamicObjectType().getName(),
		"id,name,contactphone,contactaddress,postcode,ftaxregnum,bankaccount");
	    // Only the name is read from the reloaded record; the other selected fields are loaded but
	    // unused here.
	    partName = mainPart.getLocaleString("name").getLocaleValue();
	}

	// 获取主体数据实体中的默认值
	defaultValues.put("part" + mainPartEnumKey + "name", partName);
	// Organisations supply no contact, so the contact entry is always null. setMainPartDefaultInfo
	// then writes null only into an empty field.
	defaultValues.put("p" + mainPartEnumKey + "acrmlink", null);

	return defaultValues;
    }

    /**
     * 根据供应商，获取主体默认值
     *
     * @param conEntity    合同单据
     * @param mainPartEnum 主体枚举
     */
    public Map<String, Object> getMainPartDefaultValuesBySupplier(DynamicObject conEntity, MainPartEnum mainPartEnum) {
	// 返回结果Map
	Map<String, Object> defaultValues = new HashMap<>(16);
	String mainPartEnumKey = mainPartEnum.getKey();

	// 主体字段
	String mainpartInfoFields =
	    "id,name,tx_register_no,bizpartner_address,entry_bank.isdefault_bank,entry_bank.bank,entry_bank.accountname,entry_bank.bankaccount";
	// 联系人明细字段
	String linkmanEntryProperties = ",entry_linkman.contactperson,entry_linkman.phone,entry_linkman.fax,"
	    + "entry_linkman.email,entry_linkman.isdefault_linkman,entry_linkman.invalid";
	// 交易对手地址字段
	String counterPartAddressProperties = "";

	// 获取主体对应实体储存信息
	DynamicObject mainPart = conEntity.getDynamicObject("part" + mainPartEnumKey);

	String partName = null;
	String linkMan = null;

	if (mainPart != null) {
	    String entityName = mainPart.getDynamicObjectType().getName();
	    // 交易对手需额外加载地址字段
	    if ("mscon_counterpart".equals(entityName)) {
		// Only counterpart records get the address entry fields added, because the other party
		// types are loaded without them.
		counterPartAddressProperties =
		    ",entry_address.isdefault_addresss,entry_address.addfulladdress,entry_address.addpostalcode"
			+ ",entry_address.addfax,entry_address.addinvalid";
	    }

	    // The final field list is the base fields plus the contact fields, plus the address fields
	    // for counterparts.
	    mainpartInfoFields += linkmanEntryProperties + counterPartAddressProperties;
	    mainPart = BusinessDataServiceHelper.loadSingleFromCache(mainPart.getPkValue(), entityName,
		mainpartInfoFields);

	    // If the cache returns nothing, both name and contact stay null.
	    if (mainPart != null) {
		DynamicObject linkmanInfo = this.getLinkmanInfo(mainPart);
		if (linkmanInfo != null) {
		    ILocaleString nameLocalStr = linkmanInfo.getLocaleString("contactperson");
		    // A contact row with no contactperson value gives a null contact.
		    linkMan = nameLocalStr == null ? null : nameLocalStr.getLocaleValue();
		}
		partName = mainPart.getLocaleString("name").getLocaleValue();
	    }
	}

	// 获取主体数据实体中的默认值
	defaultValues.put("part" + mainPartEnumKey + "name", partName);
	defaultValues.put("p" + mainPartEnumKey + "acrmlink", linkMan);

	return defaultValues;
    }

    /**
     * Returns the single default, enabled settlement type, or null. The query runs at most once
     * per instance.
     */
    public DynamicObject getDefaultSettleType() {

	// A null list means the lookup has not run yet. An empty list means it ran and found no single
	// match, so the query is not repeated.
	if (this.defaultSettleCurrencyList == null) {
	    this.defaultSettleCurrencyList = new ArrayList<>(1);

	    // 是否默认条件
	    QFilter isDefault = new QFilter("isdefault", "=", Boolean.TRUE);
	    // 是否启用条件
	    QFilter isEnable = new QFilter("enable", "=", "1");

	    // 从缓存加载默认且启用的结算方式
	    Map<Object, DynamicObject> settleTypes =
		BusinessDataServiceHelper.loadFromCache("bd_settlementtype", new QFilter[] {isDefault, isEnable});

	    // Exactly one matching type is needed; zero or several matches leave the cache empty and
	    // the result null.
	    if (settleTypes != null && settleTypes.size() == 1) {
		this.defaultSettleCurrencyList.add(settleTypes.values().iterator().next());
	    }
	}

	if (this.defaultSettleCurrencyList.isEmpty()) {
	    return null;
	}

	return this.defaultSettleCurrencyList.get(0);
    }

    /**
     * 获取税率
     *
     * @param taxRate 税率单据
     * @return 税率值
     */
    public BigDecimal getTaxRate(DynamicObject taxRate) {

	// No tax rate record gives a null rate instead of an exception.
	if (taxRate == null) {
	    return null;
	}

	return taxRate.getBigDecimal("taxrate");
    }

    /**
     * 获取标准合同类型
     * 
     * @param entityNumber   单据实体标识
     * @param modelContractId 合同模型
     * @return 合同类型
     */
    public DynamicObject getDefaultConType(String entityNumber, Long modelContractId) {

	// Picks a contract type from the model's apply-type rows, limited to types allowed for the
	// document form. A default row wins; otherwise the first allowed row is used.
	DynamicObject modelContractInfo = BusinessDataServiceHelper.loadSingle(modelContractId,
	    "mscon_modelcontract", "id,applytypeentry.entrycontype,applytypeentry.isdefaulttype");

	DynamicObjectCollection applyConTypeEntry = modelContractInfo.getDynamicObjectCollection("applytypeentry");

	// 合同模型上没有任何合同类型直接返回null
	if (applyConTypeEntry == null || applyConTypeEntry.isEmpty()) {
	    return null;
	}

	// This is the set of allowed contract type keys for the form. If it is empty, no row can
	// qualify.
	final Set<Long> typeInfo = this.getContTypeInfoByFormId(entityNumber);

	// 没有任何可用的分类类型则直接返回null
	if (typeInfo.isEmpty()) {
	    return null;
	}

	DynamicObject conType = null, row;

	// 倒序遍历：遇到默认类型直接返回，否则返回最靠前的可用类型
	for (int i = applyConTypeEntry.size() - 1; i >= 0; i--) {
	    row = applyConTypeEntry.get(i);

	    DynamicObject entryConType = row.getDynamicObject("entrycontype");
	    // 当前分类下不包括的合同类型不纳入结果
	    if (entryConType == null || !typeInfo.contains((Long)entryConType.getPkValue())) {
		continue;
	    }

	    conType = entryConType;

	    if (row.getBoolean("isdefaulttype")) {
		return conType;
	    }
	}

	// This is null when no row holds an allowed type.
	return conType;
    }

    /**
     * 根据单据标识获取所有启用的合同类型，根据分类启用、合同类型表头启用、合同类型是末级共同构成启用合同类型的条件，符合者纳入集合中
     *
     * @param billFormId 单据表单标识
     * @return 合同类型主键集合
     */
    private Set<Long> getContTypeInfoByFormId(String billFormId) {

	// 单据标识=入参 && 启用 && 已审核
	QFilter categoryFilter = new QFilter("entity.id", "=", billFormId);
	// Categories must match the form, have enable 1 and have status C.
	categoryFilter.and("enable", "=", "1");
	categoryFilter.and("status", "=", "C");

	// 查询上述条件的所有分类
	Map<Object, DynamicObject> categoryQueryData =
	    BusinessDataServiceHelper.loadFromCache("mscon_category", "id", new QFilter[] {categoryFilter});

	// 没有任何可用的分类类型则直接返回空
	if (categoryQueryData == null || categoryQueryData.isEmpty()) {
	    // No matching category means no contract type can qualify.
	    return Collections.emptySet();
	}

	// 分类 && 启用 && 已审核 && 末级结点，查询所有符合的合同类型
	QFilter conTypeFilter = new QFilter("category.id", "in", categoryQueryData.keySet());
	// Only leaf contract types that are themselves enabled and have status C, in one of the found
	// categories, are kept.
	conTypeFilter.and("isleaf", "=", true);
	conTypeFilter.and("enable", "=", "1");
	conTypeFilter.and("status", "=", "C");

	Map<Object, DynamicObject> conTypeQueryData =
	    BusinessDataServiceHelper.loadFromCache("mscon_type", "id,enable,status", new QFilter[] {conTypeFilter});

	if (conTypeQueryData == null) {
	    return Collections.emptySet();
	}

	// 合同类型主键集合
	Set<Long> typeIds = new HashSet<>(conTypeQueryData.size() << 1);

	for (Object pkId : conTypeQueryData.keySet()) {
	    // Cache keys are cast to Long to match the Long keys tested in getDefaultConType.
	    typeIds.add((Long)pkId);
	}

	return typeIds;
    }

    /**
     * 补充默认值
     * 
     * @param contract 合同单据
     */
    private void completeDefaultValues(DynamicObject contract) {

	// 作用于表头的合同默认值
	this.completeHeadDefaultValues(contract);
	// 作用于履约信息页签的合同默认值
	this.completePerformEntryDefaultValues(contract);
    }

    /**
     * 补充履约信息页签默认值
     * 
     * @param contract 合同单据
     */
    private void completePerformEntryDefaultValues(DynamicObject contract) {
	// 合同变更类型
	this.setDefaultPerformEntryChangeType(contract);
	// 根据合同价税合计更新履约计划基本信息的原计划金额和现计划金额
	BigDecimal totalAllAmount = contract.getBigDecimal("totalallamount");
	// Perform amounts are refreshed from the total only when BigDecimalUtil.isNotBlank accepts it.
	if (BigDecimalUtil.isNotBlank(totalAllAmount)) {
	    PerformAmountHelper.updatePerformEntryByTotalAllAmount(contract);
	}
    }

    /**
     * 设置履约信息页签 合同变更类型 默认值
     * 
     * @param contract 合同单据
     */
    private void setDefaultPerformEntryChangeType(DynamicObject contract) {
	DynamicObjectCollection entry = contract.getDynamicObjectCollection("performentry");
	// A contract without perform entry rows is left unchanged.
	if (entry == null) {
	    return;
	}
	for (DynamicObject row : entry) {
	    // Only rows whose change type is empty get B; set values stay as they are.
	    if (StringUtils.isEmpty(row.getString("perentrychangetype"))) {
		row.set("perentrychangetype", "B");
	    }
	}
    }

    /**
     * 补充表头默认值
     * 
     * @param contract 合同单据
     */
    private void completeHeadDefaultValues(DynamicObject contract) {
	// 合同状态
	this.setDefaultStatus(contract);
	// 版本号
	this.setDefaultVersion(contract);
	// 合同类型
	this.setDefaultConType(contract);
	// 需要预览
	contract.set("ispreview", this.getDefaultIsReview(contract));
	// 签约模式
	this.setDefaultSignModel(contract);
	// 合同性质
	this.setDefaultConProp(contract);
	// 合同录入人
	this.setDefaultUser(contract);
	// 合同录入人部门
	this.setDefaultDept(contract);
	// 结算币别
	this.setDefaultSettleCurrency(contract);
	// 默认的结算方式
	this.setDefaultSettleType(contract);
	// 默认结算组织
	this.setDefaultSettleOrg(contract);
	// 合同金额
	this.calcHeadAmount(contract);
	// 主体信息
	this.setMainPartDefaultInfo(contract);
    }

    /**
     * 设置合同默认签约模式
     *
     * @param contract 合同单据
     */
    private void setDefaultSignModel(DynamicObject contract) {
	// The sign model is read from conttype, which setDefaultConType has filled earlier in the
	// header sequence.
	if (StringUtils.isEmpty(contract.getString("signmodel"))) {
	    contract.set("signmodel", ContractTypeHelper.getSignModel(contract.getDynamicObject("conttype")));
	}
    }

    /**
     * 设置合同默认状态
     *
     * @param contract 合同单据
     */
    private void setDefaultStatus(DynamicObject contract) {
	// 单据状态：A-暂存
	if (StringUtils.isEmpty(contract.getString("billstatus"))) {
	    // Each status field is filled only when empty, so values already on the contract are kept.
	    contract.set("billstatus", "A");
	}
	// 合同状态：起草中
	if (contract.getDynamicObject("contstatus") == null) {
	    // The status is set by id through the _id property, not by a loaded record.
	    contract.set("contstatus_id", ContractStatus.DRAFTING.getId());
	}
	// 变更状态：A
	if (StringUtils.isEmpty(contract.getString("changestatus"))) {
	    contract.set("changestatus", "A");
	}
    }

    /**
     * 计算合同表头金额及税率信息
     * 
     * @param contract 合同
     */
    private void calcHeadAmount(DynamicObject contract) {
	// With a compound tax rate, amounts are computed first, the rate is derived from them and
	// taxrateid is cleared. Otherwise the rate comes from taxrateid and is written before the tax
	// amount and header amounts are computed.
	if (ConEntityTplHelper.isComTaxRate(contract)) {
	    // 合同金额----主币
	    for (Map.Entry<String, Object> entry : ConEntityTplHelper.calcHeadAmountWithUpper(contract).entrySet()) {
		// Each entry returned by the helper is written onto the contract under its property name.
		contract.set(entry.getKey(), entry.getValue());
	    }
	    // 税率
	    contract.set("taxrate", ConEntityTplHelper.calcTaxRate(contract));
	    contract.set("taxrateid", null);
	} else {
	    // 税率
	    contract.set("taxrate", this.getTaxRate(contract.getDynamicObject("taxrateid")));
	    // 合同总税额
	    contract.set("signtaxamount", ConEntityTplHelper.calcTotalTaxAmount(contract));
	    // 合同金额----主币
	    for (Map.Entry<String, Object> entry : ConEntityTplHelper.calcHeadAmountWithUpper(contract).entrySet()) {
		contract.set(entry.getKey(), entry.getValue());
	    }
	}
    }

    /**
     * 设置默认的录入人
     *
     * @param contract 合同单据
     */
    private void setDefaultUser(DynamicObject contract) {

	if (contract.getDynamicObject("user") == null) {
	    // The current request user becomes the recorder. setDefaultDept, which runs next, reads
	    // this value through user_id.
	    contract.set("user_id", RequestContext.get().getCurrUserId());
	}
    }

    /**
     * 设置主体默认方案
     *
     * @param contract 合同单据
     */
    private void setMainPartDefaultInfo(DynamicObject contract) {
	// 设置主体数量
	this.setDefaultMainPartNum(contract);
	// 设置四方主体默认方案
	this.setMainPartDefaultInfo(contract, MainPartEnum.A);
	// Each of the four parties is filled separately; the party count step runs first so that
	// removed parties C and D are already cleared.
	this.setMainPartDefaultInfo(contract, MainPartEnum.B);
	this.setMainPartDefaultInfo(contract, MainPartEnum.C);
	this.setMainPartDefaultInfo(contract, MainPartEnum.D);
    }

    /**
     * 设置单个主体默认方案
     *
     * @param contract   合同单据
     * @param mainPart 主体类型
     */
    private void setMainPartDefaultInfo(DynamicObject contract, MainPartEnum mainPart) {
	String key;
	// Only defaults for fields that are empty on the contract are written. An existing name or
	// contact is never overwritten.
	for (Map.Entry<String, Object> entry : this.getMainPartDefaultValues(contract, mainPart).entrySet()) {

	    key = entry.getKey();
	    // 字段值为空，则填充默认结果
	    if (this.isEmpty(contract.get(key))) {
		contract.set(key, entry.getValue());
	    }
	}
    }

    /**
     * 设置默认主体数量
     *
     * @param contract 合同单据
     */
    private void setDefaultMainPartNum(DynamicObject contract) {
	// Examples: with no party C or D the count is 1; with party C only it is 2; with party D it is
	// 3 whether or not C is set.
	DynamicObject partC = contract.getDynamicObject("partc"), partD = contract.getDynamicObject("partd");
	// 存在丙方时默认为"2"
	String defaultMainPartNum = "2";
	// 丙方、丁方都不存在
	if (partC == null && partD == null) {
	    defaultMainPartNum = "1";
	} else if (partD != null) {
	    // 存在丁方
	    defaultMainPartNum = "3";
	}

	String mainPartNum = contract.getString("mainpartamount");

	// The larger of the derived and stored counts is kept, compared as integers. A stored 3 with
	// only party C set stays 3, and a stored 1 with party C set becomes 2.
	if (StringUtils.isNotEmpty(mainPartNum)) {
	    // 取两者中较大的主体数量
	    defaultMainPartNum = Integer.parseInt(defaultMainPartNum) > Integer.parseInt(mainPartNum) ? defaultMainPartNum
		    : mainPartNum;
	}

	// 缺失的需要清除
	if ("1".equals(defaultMainPartNum)) {
	    contract.set("pctype", null);
	    contract.set("partc", null);
	    contract.set("pdtype", null);
	    contract.set("partd", null);
	} else if ("2".equals(defaultMainPartNum)) {
	    contract.set("pdtype", null);
	    contract.set("partd", null);
	}

	contract.set("mainpartamount", defaultMainPartNum);
    }

    /**
     * 设置默认的结算方式
     *
     * @param contract 合同单据
     */
    private void setDefaultSettleType(DynamicObject contract) {

	if (contract.getDynamicObject("settletype") == null) {
	    // This writes null when there is no single default settlement type.
	    contract.set("settletype", this.getDefaultSettleType());
	}
    }

    private void setDefaultSettleOrg(DynamicObject contract) {
	if (contract.getDynamicObject("settleorg") == null) {
	    // The settlement organisation id comes from ConPerformTplHelper, based on the contract's
	    // organisation.
	    contract.set("settleorg" + OBJECT_ID_SUFFIX, ConPerformTplHelper.getDefaultSettleOrgId(
		contract.getDynamicObject("org")));
	}
    }

    /**
     * 设置默认的结算币别
     *
     * @param contract 合同单据
     */
    private void setDefaultSettleCurrency(DynamicObject contract) {

	if (contract.getDynamicObject("settlecurrency") == null) {
	    Long defaultSettleCurrencyId = this.getOrgDefaultSettleCurrencyId(contract.getDynamicObject("org"));
	    // The currency is set only when the organisation has a base currency id, and it is loaded
	    // as a full record from cache.
	    if (defaultSettleCurrencyId != null) {
		contract.set("settlecurrency",
		    BusinessDataServiceHelper.loadSingleFromCache(defaultSettleCurrencyId,
			"bd_currency"));
	    }
	}
    }

    /**
     * 设置合同录入人的所属部门
     *
     * @param contract 合同单据
     */
    private void setDefaultDept(DynamicObject contract) {

	if (contract.getDynamicObject("dept") == null) {
	    // A value of 0 means no user is set, so the department stays empty.
	    long userId = contract.getLong("user_id");
	    // userId默认为0L
	    if (userId == 0L) {
		return;
	    }
	    // The user's main organisation becomes the department; 0 means none was found.
	    long deptId = UserServiceHelper.getUserMainOrgId(userId);
	    // deptId默认为0L
	    if (deptId != 0L) {
		contract.set("dept_id", deptId);
	    }
	}
    }

    /**
     * 设置合同性质的默认值
     * 
     * @param contract 合同单据
     */
    private void setDefaultConProp(DynamicObject contract) {

	String conProp = contract.getString("conmprop");

	if (StringUtils.isEmpty(conProp)) {
	    // An empty contract property defaults to B.
	    contract.set("conmprop", this.getDefaultConProp());
	}
    }

    /**
     * 设置合同的默认合同类型
     *
     * @param contract 合同单据
     */
    private void setDefaultConType(DynamicObject contract) {

	DynamicObject conType = contract.getDynamicObject("conttype");
	// 单据上已设置合同类型则不重设
	if (conType != null) {
	    return;
	}
	// 获取关联的合同模型，无关联合同模型则无法设置
	DynamicObject modelContract = contract.getDynamicObject("modelcontract");

	if (modelContract == null) {
	    return;
	}

	// The contract's own entity name is passed as the form id that limits which types are allowed.
	contract.set("conttype",
	    this.getConTypeFromCache((Long)modelContract.getPkValue(), contract.getDataEntityType().getName()));
    }

    /**
     * 从缓存中读取信息
     *
     * @param conModelId 合同模型id
     * @param entityName 单据实体标识
     * @return 合同模型上的合同类型
     */
    private DynamicObject getConTypeFromCache(Long conModelId, String entityName) {
	// HashMap.computeIfAbsent stores no entry when the lookup returns null, so models without a
	// type are queried again on each contract.
	return this.modelIdConTypeCache.computeIfAbsent(conModelId,
	    key -> getDefaultConType(entityName, conModelId));
    }

    /**
     * 设置版本默认值
     * 
     * @param contract 合同单据
     */
    private void setDefaultVersion(DynamicObject contract) {
	String version = contract.getString("version");
	// An empty version defaults to 1.
	if (StringUtils.isEmpty(version)) {
	    contract.set("version", this.getDefaultVersion());
	}
    }

    /**
     * 获取默认预览标识
     *
     * @param contract 合同单据
     */
    private boolean getDefaultIsReview(DynamicObject contract) {
	// 表单标识
	String contForm = contract.getString("contform");
	// 合同类型
	DynamicObject conType = contract.getDynamicObject("conttype");
	// 获取默认是否预览
	return ConEntityTplHelper.getDefaultIsReview(contForm, conType);
    }

    // 默认的版本号
    private String getDefaultVersion() {
	return "1";
    }

    // 默认的合同性质
    private String getDefaultConProp() {
	return "B";
    }

    /**
     * 获取主体单据中默认联系人
     *
     * @param mainPart 主体单据
     * @return 默认联系人行，没找到则返回null
     */
    private DynamicObject getLinkmanInfo(DynamicObject mainPart) {

	// Picks the first row that is both default and not invalid. If there is none, it falls back to
	// the first row that is not invalid, and otherwise returns null.
	if (mainPart == null) {
	    return null;
	}

	DynamicObjectCollection linkmanEntry = mainPart.getDynamicObjectCollection("entry_linkman");

	if (linkmanEntry == null) {
	    return null;
	}

	for (DynamicObject row : linkmanEntry) {
	    boolean isDefault = row.getBoolean("isdefault_linkman");
	    boolean invalid = row.getBoolean("invalid");
	    // 只有默认而不作废的联系人才被认为是默认联系人
	    if (isDefault && !invalid) {
		return row;
	    }
	}
	// 返回第一条未失效的结果
	return linkmanEntry.stream().filter(row -> !row.getBoolean("invalid")).findFirst().orElse(null);
    }

    /**
     * 判断目标属性值是否为空
     * 
     * @param value 判断目标值
     * @return true为空，false不为空
     */
    private boolean isEmpty(Object value) {
	// Strings count as empty through StringUtils.isEmpty. Any other non-null value, such as a zero
	// BigDecimal, counts as set.
	if (value instanceof String) {
	    return StringUtils.isEmpty((String)value);
	}
	return (value == null) ? true : false;
    }
}
