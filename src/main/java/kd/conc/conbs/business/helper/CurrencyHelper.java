/*
 * Looks up the accounting information for an organization's company and converts a money amount by
 * an exchange rate to a fixed number of decimals. The two static methods keep no state and can be
 * called in any order.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.conc.conbs.common.utils.BigDecimalUtil;

public class CurrencyHelper {

    /**
     * 通过组织获取对应的基础账套的本位币
     *
     * @param orgId 组织ID
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // A null organization id returns null rather than an empty map, so callers must check for
        // null.
        if (orgId == null) {
            return null;
        }
        Map<String, Object> mapOrg = OrgHelper.getCompanyByOrg(orgId, false, true);
        Map<String,Long> map = null;
        // Null is also returned when the company lookup gives no map or a map without an id.
        if (mapOrg != null && mapOrg.get("id") != null) {
            map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
        }
        return map;
    }

    public static BigDecimal convert(BigDecimal money, BigDecimal exRate, boolean isIndirectRate, int amtPrecision,
        RoundingMode roundingMode) {
        // A null rounding mode falls back to half-up.
        if (roundingMode == null) {
            roundingMode = RoundingMode.HALF_UP;
        }

        // A rate the utility treats as zero returns zero for both modes instead of dividing by it.
        if (BigDecimalUtil.isZero(exRate)) {
            return BigDecimal.ZERO;
        }

        // An indirect rate divides and a direct rate multiplies: 100 with rate 8, indirect,
        // precision 2 gives 12.50; 100 with rate 0.125, direct, gives 12.500, then scaled to
        // 12.50.
        if (isIndirectRate) {
            return money.divide(exRate, amtPrecision, roundingMode);
        } else {
            return money.multiply(exRate).setScale(amtPrecision, roundingMode);
        }
    }
}
