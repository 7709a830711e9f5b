/*
 * Checks that the timeout task ends running inspection and extraction records once each has run
 * longer than its own limit. Records with status 2 and past start times are inserted, the task
 * runs with an inspection limit of 15 and an extraction limit of 5, and each record's status is
 * then queried.
 */
package kd.conc.conbs.business.service.inspect.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class InspectTimeOutAutoTerminalTaskTest {

    @Test
    void inspectionAndExtractionRecordsTimeOutEachByItsOwnLimit() {
        ShellScript shell = new ShellScript();
        // R1 started 20 minutes ago, past the 15-minute inspection limit, so it turns to 3; R2 at
        // 10 minutes stays 2; E1, also at 10 minutes, passes the 5-minute extraction limit and
        // turns to 3.
        shell.run("insert mscon_examinerecord billno=R1 executionstatus=2 biztimebegin=now-20m",
                "insert mscon_examinerecord billno=R2 executionstatus=2 biztimebegin=now-10m",
                "insert mscon_extractrecord billno=E1 executionstatus=2 biztimebegin=now-10m",
                "task kd.conc.conbs.business.service.inspect.task.InspectTimeOutAutoTerminalTask inspectTimeOut=15 extractTimeOut=5");
        assertTrue(shell.run("query mscon_examinerecord billno=R1").contains("executionstatus=3"));
        assertTrue(shell.run("query mscon_examinerecord billno=R2").contains("executionstatus=2"));
        assertTrue(shell.run("query mscon_extractrecord billno=E1").contains("executionstatus=3"));
    }
}
