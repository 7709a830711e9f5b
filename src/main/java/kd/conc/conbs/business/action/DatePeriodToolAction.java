/*
 * Computes the span between two yyyy-MM-dd dates read from the startDate and endDate params and
 * returns it as strings: a localized years-months-days display, each part on its own, and a
 * decimal year count. The earlier date is always used as the start, so the order of the two inputs
 * does not change the result. Any parse failure is caught, and an error key is returned instead of
 * the result keys.
 */
package kd.conc.conbs.business.action;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日期计算工具
 */
public class DatePeriodToolAction  implements IGPTAction {// 定义action,实现IGPTAction接口
    private static final Log logger = LogFactory.getLog(DatePeriodToolAction.class);
    public Map<String, String> invokeAction(String actionKey, Map<String, String> params) {
        // 字段值必须以字符串返回

        // 解析参数
        String dataStart = Optional.ofNullable(params.get("startDate")).orElseGet(() -> "");
        // A missing key becomes an empty string, so parsing rejects it in the catch block below
        // rather than a null check.
        String dataEnd = Optional.ofNullable(params.get("endDate")).orElseGet(() -> "");

        // 初始化结果集
        Map<String, String> result = new HashMap<>();

        try {
            // 解析日期参数
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // The pattern needs two-digit month and day, so input like "2024-1-5" fails even after
            // trimming.
            LocalDate dtA = LocalDate.parse(dataStart.trim(), formatter);
            LocalDate dtB = LocalDate.parse(dataEnd.trim(), formatter);
            
            // 确保dtA是较早的日期，dtB是较晚的日期
            if (dtA.isAfter(dtB)) {
                // Swapping keeps every Period component and the day count non-negative.
                LocalDate temp = dtA;
                dtA = dtB;
                dtB = temp;
            }

            // 计算日期差
            Period period = Period.between(dtA, dtB);
            
            // 获取年、月、日差异
            int years = period.getYears();
            int months = period.getMonths();
            // Period.between counts calendar months, so 2023-01-31 to 2023-03-01 gives 0 years, 1
            // month, 1 day.
            int days = period.getDays();

            // 计算总天数和总年份（使用小数）
            long totalDays = java.time.temporal.ChronoUnit.DAYS.between(dtA, dtB);
            double totalYears = (double) totalDays / 365.25; // 考虑闰年

            String yearStr = ResManager.loadKDString("年", "DatePeriodToolAction_0", "conc-conbs");
            String monthStr = ResManager.loadKDString("月", "DatePeriodToolAction_1", "conc-conbs");
            String dayStr = ResManager.loadKDString("日", "DatePeriodToolAction_2", "conc-conbs");

            // 构建结果
            result.put("period_display", years + yearStr + months + monthStr + days + dayStr);
            result.put("years", String.valueOf(years));
            result.put("months", String.valueOf(months));
            result.put("days", String.valueOf(days));
            // Rounds to two decimals, e.g. 730 days / 365.25 = 1.99863, *100 rounds to 200, giving
            // "2.0"; String.valueOf drops trailing zeros.
            result.put("total_years", String.valueOf(Math.round(totalYears * 100.0) / 100.0)); // 保留2位小数

            logger.info("计算结果: " + SerializationUtils.toJsonString(result));
            return result;

        } catch (Exception e) {
            logger.error("日期格式错误:", e);
            // The exception text is appended so the caller sees which value failed.
            result.put("error", "日期格式错误，请使用 YYYY-MM-DD 格式。错误详情: " + e.getMessage());
            return result;
        }
    }
}
