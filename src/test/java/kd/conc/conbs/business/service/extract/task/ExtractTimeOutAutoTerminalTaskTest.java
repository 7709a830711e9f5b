/*
 * Checks the timeout task that ends extraction records still running after too long, and the
 * minute comparison it relies on. The shell's task command runs the task once over the stored
 * records.
 */
package kd.conc.conbs.business.service.extract.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ExtractTimeOutAutoTerminalTaskTest {

    @Test
    void runningRecordsBegunLongerAgoThanTheLimitTimeOut() {
        ShellScript shell = new ShellScript();
        shell.run("insert mscon_extractrecord billno=OLD executionstatus=2 biztimebegin=now-10m",
                "insert mscon_extractrecord billno=NEW executionstatus=2 biztimebegin=now-1m",
                "task kd.conc.conbs.business.service.extract.task.ExtractTimeOutAutoTerminalTask");
        String old = shell.run("query mscon_extractrecord billno=OLD");
        // OLD began 10 minutes ago, so it gets status 3, a time consumed of 600 and an end time.
        assertTrue(old.contains("executionstatus=3") && old.contains("timeconsum=600") && old.contains("biztimeend="), old);
        String recent = shell.run("query mscon_extractrecord billno=NEW");
        // NEW began 1 minute ago, within the limit, so it stays running with no end time.
        assertTrue(recent.contains("executionstatus=2") && !recent.contains("biztimeend="), recent);
    }

    @Test
    void onlyWholeMinutesBeyondTheLimitCount() {
        Date now = new Date();
        // The dates are 299 seconds apart, which is 4 whole minutes and not more than the limit of
        // 4.
        assertFalse(ExtractTimeOutAutoTerminalTask.isDifferenceGreaterThanSettingMinutes(now, new Date(now.getTime() - 299_000), 4));
        // The dates are 300 seconds apart, which is 5 whole minutes and more than 4.
        assertTrue(ExtractTimeOutAutoTerminalTask.isDifferenceGreaterThanSettingMinutes(now, new Date(now.getTime() + 300_000), 4));
    }
}
