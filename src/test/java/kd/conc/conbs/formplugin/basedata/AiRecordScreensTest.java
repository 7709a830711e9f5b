/*
 * Opens and lists each of the three record forms in turn, expecting the form to open, the list to
 * show no rows and no failure to be printed.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

/** The examine, extract and compare record screens and lists, whose plug-ins only pass preOpenForm on. */
class AiRecordScreensTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void eachRecordFormAndListOpens() {
        for (String form : new String[] {"mscon_examinerecord", "mscon_extractrecord", "mscon_comparerecord"}) {
            // Form and list are each closed before the next step, so each run's output covers just
            // this form.
            String out = shell.run("open " + form, "close", "list " + form, "close");
            assertTrue(out.contains("[form] " + form + " opened") && out.contains("[list] " + form + ": 0 rows")
                    && !out.contains("[failed]"), out);
        }
    }
}
