package kd.conc.conbs.business.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class DatePeriodToolActionTest {
    private static final String ACTION = "action kd.conc.conbs.business.action.DatePeriodToolAction period ";

    @Test
    void thePeriodBetweenTwoDatesInEitherOrder() {
        ShellScript shell = new ShellScript();
        String expected = "{days=1, months=1, period_display=0年1月1日, total_years=0.08, years=0}";
        assertTrue(shell.run(ACTION + "startDate=2024-01-31 endDate=2024-03-01").contains(expected));
        assertTrue(shell.run(ACTION + "startDate=2024-03-01 endDate=2024-01-31").contains(expected));
    }

    @Test
    void aDateWithoutLeadingZerosGivesOnlyTheError() {
        String out = new ShellScript().run(ACTION + "startDate=2024-3-5 endDate=2024-03-01");
        assertTrue(out.contains("[action] {error=日期格式错误，请使用 YYYY-MM-DD 格式。"), out);
    }
}
