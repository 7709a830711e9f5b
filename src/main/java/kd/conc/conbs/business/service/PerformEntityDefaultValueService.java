/*
 * Fills default values on perform plan bills and keeps their entry statuses in line with the
 * header status. completeDefaultValues handles each bill in two steps. First it gives empty
 * settlement-org cells on perform rows a per-org default and copies each row's prepayment flag
 * from its payment node. Then it aligns the statuses of the perform, object and issue entries with
 * the header. Default settlement orgs are looked up once per org id and kept in this instance's
 * map, so one service object reuses lookups across every bill it handles.
 */
package kd.conc.conbs.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.common.enums.PerformStatus;
import kd.conc.conbs.common.utils.BigDecimalUtil;

public class PerformEntityDefaultValueService {

  /** 按组织缓存默认结算组织，避免重复查询结算组织 */
  private final Map<Long, Object> settleOrgCache = new HashMap<>();

  public void completeDefaultValues(List<DynamicObject> performEntities){
    for (DynamicObject performEntity : performEntities) {
      completePerformEntryDefaultValues(performEntity);
      updateEntryStatusByHead(performEntity);
    }
  }

  /**根据履约计划单的状态更新其分录状态*/
  public void updateEntryStatusByHead(DynamicObject performEntity){
    String performStatus = performEntity.getString("performstatus");
    // A null head status leaves every entry untouched.
    if (performStatus == null){
      return;
    }
    DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection("performentry");
    if (performEntry == null){
      return;
    }
    // 未履约状态需要同步分录状态
    if (PerformStatus.UN_PERFORM.getValue().equals(performStatus)){
      for (DynamicObject row : performEntry) {
        if (!performStatus.equals(row.getString("performentrystatus"))){
          row.set("performentrystatus", performStatus);
        }
      }
    }else {
      // 如果履约状态为其他状态，就根据累计付款金额计算每行履约状态
      updatePerformEntryStatusByAmount(performEntity);
    }

    // A missing object entry returns early, so the issue entry is then not synced either.
    DynamicObjectCollection objectEntry = performEntity.getDynamicObjectCollection("objectentry");
    if (objectEntry == null){
      return;
    }
    for (DynamicObject row : objectEntry) {
      // Rows that already hold the head status are not rewritten.
      if (!performStatus.equals(row.getString("objectentrystatus"))){
        row.set("objectentrystatus", performStatus);
      }
    }
    DynamicObjectCollection issueEntry = performEntity.getDynamicObjectCollection("issueentry");
    if (issueEntry == null){
      return;
    }
    for (DynamicObject row : issueEntry) {
      if (!performStatus.equals(row.getString("issueentrystatus"))){
        row.set("issueentrystatus", performStatus);
      }
    }
  }
  /**根据累计付款金额更新履约分录状态*/
  public void updatePerformEntryStatusByAmount(DynamicObject performPlanBill){
    DynamicObjectCollection performEntry = performPlanBill.getDynamicObjectCollection("performentry");
    for (DynamicObject srcEntryRow : performEntry) {
      BigDecimal paidAmount = srcEntryRow.getBigDecimal("paidamount");
      BigDecimal performAmount = srcEntryRow.getBigDecimal("performamount");
      // Following the rule below: paid 100 and perform 100 gives performed; paid 50 and perform
      // 100 gives performing; perform 0 gives performing whatever was paid.
      if (!BigDecimalUtil.lessThan(paidAmount,performAmount) && BigDecimalUtil.largeZero(performAmount)){
        // 累计付款金额 >= 履约金额，且履约金额 > 0，更新为已履约
        srcEntryRow.set("performentrystatus", PerformStatus.PERFORMED.getValue());
      }else {
        // 履约中
        srcEntryRow.set("performentrystatus", PerformStatus.PERFORMING.getValue());
      }
    }
  }


  public void completePerformEntryDefaultValues(DynamicObject performEntity) {
    DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection("performentry");
    // A bill with no perform rows skips the settlement-org lookup entirely.
    if (performEntry == null || performEntry.isEmpty()){
      return;
    }

    // Resolved once per bill before the loop, so every row gets the same default.
    DynamicObject defaultSettleOrg = getDefaultSettleOrgFromCache(performEntity);
    for (DynamicObject row : performEntry) {
      // Only empty cells are filled; existing settlement orgs are kept, and rows stay empty when
      // no default exists.
      if (defaultSettleOrg != null && row.get("settleorg") == null){
        // 结算组织赋默认值
        row.set("settleorg",defaultSettleOrg);
      }
      // 根据付款节点联动取值 是否预付款
      updateIsPrePay(row);
    }
  }
  public void updateIsPrePay(DynamicObject row){
    // 付款节点为空时，不更新是否预付款
    DynamicObject payNode = row.getDynamicObject("paynode");
    // When the payment node is cleared, isprepay keeps its previous value.
    if (payNode != null){
      row.set("isprepay", payNode.getBoolean("isprepay"));
    }
  }
  private DynamicObject getDefaultSettleOrgFromCache(DynamicObject performEntity){
    DynamicObject org = performEntity.getDynamicObject("org");
    if (org == null) {
      return null;
    }
    // The org key is cast to Long. The first bill for an org id triggers the query, and later
    // bills for that org reuse the cached result, including the 0L marker.
    Object settleOrg = settleOrgCache.computeIfAbsent((Long) org.getPkValue(),
        key -> getDefaultSettleOrg(org));
    // The 0L marker maps back to null for callers.
    return settleOrg instanceof DynamicObject? (DynamicObject)settleOrg : null;
  }

  private Object getDefaultSettleOrg(DynamicObject org) {
    long defaultSettleOrgId = ConPerformTplHelper.getDefaultSettleOrgId(org);
    // An id of 0 is treated as no configured default and is cached as a zero Long.
    if (defaultSettleOrgId == 0){
      return defaultSettleOrgId;
    }
    DynamicObject settleOrg = BusinessDataServiceHelper.loadSingle(defaultSettleOrgId, "bos_org");
    // A default id whose org cannot be loaded is cached as 0L, the same as having no default.
    if (settleOrg == null){
      return 0L;
    }
    return settleOrg;
  }
}
