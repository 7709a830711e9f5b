/*
 * Checks that a renewal contract starts strictly after the contract it renews has ended. validate
 * takes the related contract's number from the bill and queries rows of the bill's own entity with
 * that bill number. It keeps the begin and end dates per bill number, then compares the bill's
 * begin date with the source row's end date. It returns a localized message when the check fails
 * and null otherwise.
 */
package kd.conc.conbs.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ConRenewValidateHelper {
    /**
     * The result is null when the entity is mscon_xcontract, when there is no related contract,
     * when no source row matches, or when any of the four dates is missing; a message is returned
     * only when all dates are present and the begin date is not after the source end date.
     */
    public static String validate(DynamicObject bill) {
        String tip = null;
        Set<String> billNoSet = new HashSet<>();
        String entityName = bill.getDataEntityType().getName();
        // mscon_xcontract 不做续签校验
        if ("mscon_xcontract".equalsIgnoreCase(entityName)) {
            return null;
        }

        // 续签时按关联合同编号查询原合同
        boolean isRenew = bill.getBoolean("isrenew");
        DynamicObject contNum = bill.getDynamicObject("relatedcont");
        // The number is collected only when the bill is flagged as a renewal and has a related
        // contract; otherwise billNoSet stays empty when it is passed to the query below.
        if (isRenew && contNum != null) {
            String number = contNum.getString("number");
            billNoSet.add(number);
        }

        if (StringUtils.isNotEmpty(entityName)) {
            // 只根据单据编号进行查询，编号相同的多条合同以最后一条为准
            DataSet srcContracts = QueryServiceHelper.queryDataSet("query_contact",
                    entityName,
                    "id,billno,biztimebegin,biztimeend",
                    new QFilter("billno", "in", billNoSet).toArray(),
                    "");
            // The rows are read into a map first so the dataset can be closed before the bill's
            // own fields are examined; the else branch closes a dataset that had no rows.
            if (srcContracts != null && srcContracts.hasNext()) {
                Map<String, Map<String,Date>> map = new HashMap<>();
                for (Row srcContract : srcContracts) {
                    Map<String, Date> dateMap = new HashMap<>();
                    dateMap.put("srcbiztimebegin", srcContract.getDate("biztimebegin"));
                    dateMap.put("srcbiztimeend", srcContract.getDate("biztimeend"));
                    // Keyed by billno, so a later row with the same number replaces the dates of
                    // an earlier one.
                    map.put(srcContract.getString("billno"), dateMap);
                }
                srcContracts.close();

                // 本单开始日期
                Date bizTimeBegin = bill.getDate("biztimebegin");
                Date bizTimeEnd = bill.getDate("biztimeend");

                DynamicObject relatedcont = bill.getDynamicObject("relatedcont");
                if (relatedcont == null) {
                    return null;
                }
                String number = relatedcont.getString("number");
                // The lookup uses relatedcont again rather than the isRenew check above, so it
                // finds dates only if the query returned a row for that number.
                Map<String, Date> dateMap = map.get(number);
                if (dateMap != null) {
                    Date srcBizTimeBegin = dateMap.get("srcbiztimebegin");
                    Date srcBizTimeEnd = dateMap.get("srcbiztimeend");

                    if (bizTimeBegin != null && bizTimeEnd != null && srcBizTimeBegin != null && srcBizTimeEnd != null) {
                        // 本单的起始日期（biztimebegin）必须晚于原合同的截止日期（biztimeend）
                        if (bizTimeBegin.compareTo(srcBizTimeEnd) <= 0) {
                            tip = String.format(ResManager.loadKDString("续签合同的“起始日期”必须大于原合同的“截止日期”，请修改后重试。", "ConRenewValidateHelper_0", "conc-conbs", new Object[0]));
                        }
                    }
                }
            } else if (srcContracts != null) {
                srcContracts.close();
            }
        }
        return tip;
    }
}
