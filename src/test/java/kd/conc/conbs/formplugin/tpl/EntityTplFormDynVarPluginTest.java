/*
 * Builds a text variable defaulting to "12 months", a decimal one defaulting to 5 and a contract
 * type that enables both plus a component. It then saves HT-001 of that type and HT-002 without a
 * type. The tests check that the variables become contract fields, saved together as JSON in
 * dynfieldstr_tag and shown again on reopening. They also check that a contract created from the
 * list takes the defaults, that a required variable blocks the save, and that a contract without a
 * type hides both panels.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplFormDynVarPluginTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own shell and reruns the setup,
     * producing the same ids every time.
     */
    private final ShellScript shell = new ShellScript();

    /**
     * The ids follow creation order: the variables are 100003 and 100005, the component 100007 and
     * the type 100008; variable rows 0 and 1 are warranty and penalty, which later tests address
     * by row.
     */
    @BeforeEach
    void typeWithTwoVariablesAndAComponent() {
        shell.run("insert bos_org number=O1 name=HeadOrg", "insert bos_user number=U1 name=Alice",
                "open mscon_vardata", "set number warranty", "set name Warranty", "set fieldkind DEF_F", "set fieldtype TEXT",
                "set defaulttext \"12 months\"", "op save", "close",
                "open mscon_vardata", "set number penalty", "set name Penalty", "set fieldkind DEF_F", "set fieldtype DECIMAL",
                "set defaultdecimal 5", "op save", "close",
                "insert mscon_componentdefine number=CD1 name=Demo componententity=mscon_componentdemo status=C enable=true",
                "insert mscon_type number=T1 name=ServiceType status=C enable=true",
                "open mscon_type 100008", "addrow dynamicentryentity", "set varnumber 100003 0", "set isenablefield true 0",
                "addrow dynamicentryentity", "set varnumber 100005 1", "set isenablefield true 1",
                "addrow componententry", "set component 100007 0", "set isenablecomponent true 0", "op save", "close",
                "open mscon_contract", "set billno HT-001", "set conttype 100008", "op save", "close",
                "open mscon_contract", "set billno HT-002", "op save", "close");
    }

    private String run(String... commands) {
        return shell.run(commands).replace(System.lineSeparator(), "\n");
    }

    /** The contract's id, as the list shows it (saving a contract also stores the records of the other jobs on its form). */
    private String idOf(String billno) {
        // The trailing "\n" keeps a bill number from also matching a longer one that starts the
        // same way; the list form is closed again before the caller opens its own.
        Matcher row = Pattern.compile("\\[(\\d+)\\] " + billno + "\n").matcher(run("list mscon_contract", "close"));
        assertTrue(row.find(), billno);
        return row.group(1);
    }

    @Test
    void theTypesVariablesAreFieldsSavedAsJsonAndShownAgainWithTheComponentLinked() {
        String id = idOf("HT-001");
        // Opening HT-001 for modify also opens the component form, whose params carry the
        // component entry id and type 100008, and the type field becomes disabled.
        String out = run("list mscon_contract", "click billlistap " + id, "op modify", "show conttype");
        assertTrue(out.contains("[form] mscon_componentdemo opened from mscon_contract\n[params] {componentEntryId=")
                && out.contains(", conTypeId=100008}"), out);
        assertTrue(out.contains("[show] conttype = [100008] T1 ServiceType (disabled)"), out);
        // the component's own required field (guarantor) is filled in its tab, or the contract's save is refused
        out = run("click componenttabap componenttab0", "set guarantor Bob", "close",
                "set warranty \"24 months\"", "set penalty 3.5", "op save", "query mscon_contract billno=HT-001",
                "query mscon_componentdemo");
        assertTrue(!out.contains("save failed"), out);
        // The stored JSON lists penalty before warranty and writes the decimal unquoted, as 3.5.
        assertTrue(out.contains("dynfieldstr_tag={\"penalty\":3.5,\"warranty\":\"24 months\"}"), out);
        assertTrue(out.contains("[query] mscon_componentdemo: 1 rows\n  id=") && out.contains(", parentid=" + id + ", parententityid=mscon_contract"), out);
        // Switching the same form back to modify reads the values back from the JSON, and the
        // component table still holds one row, not a second one.
        out = run("close", "op modify", "show warranty", "show penalty", "query mscon_componentdemo");
        assertTrue(out.contains("[show] warranty = 24 months\n> show penalty\n[show] penalty = 3.5"), out);
        assertTrue(out.contains("[query] mscon_componentdemo: 1 rows"), out);
    }

    @Test
    void aNewContractOfTheTypeFromTheListHasItsDefaultsAndItsComponentTab() {
        // Creating from the list filtered by org 100001 and choosing type 100008 in the dialog
        // opens the contract with org, user, status, business date and both variable defaults
        // filled.
        String out = run("list mscon_contract org.id=100001", "click tblcreate_form", "set conttype 100008", "click btnok", "show");
        assertTrue(out.contains("[form] mscon_componentdemo opened from mscon_contract") && out.contains("org = [100001] O1 HeadOrg\n")
                && out.contains("user = [100002] U1 Alice\n") && out.contains("contstatus = [1739036353116520448] DT-001 Drafting\n")
                && out.contains("biztime = 20") && out.contains("warranty = 12 months\n  penalty = 5\n"), out);
        out = run("click componenttabap componenttab0", "set guarantor Bob", "close", "set billno HT-003", "op save",
                "query mscon_contract billno=HT-003", "query mscon_componentdemo");
        assertTrue(out.contains("dynfieldstr_tag={\"penalty\":5,\"warranty\":\"12 months\"}") && out.contains(", parententityid=mscon_contract, guarantor=Bob"), out);
    }

    @Test
    void aRequiredVariableLeftEmptyRefusesTheSave() {
        // Row 0, the warranty variable, becomes required; HT-001 holds no warranty value, so its
        // next save must fail.
        shell.run("open mscon_type 100008", "set ismustinput true 0", "op save", "close");
        String out = run("list mscon_contract", "click billlistap " + idOf("HT-001"), "op modify",
                "click componenttabap componenttab0", "set guarantor Bob", "close", "op save", "query mscon_componentdemo");
        assertTrue(out.contains("[operation] save failed\n  请按要求填写“Warranty”。"), out);
        // The refused save stores no component record either, although guarantor was filled.
        assertTrue(out.contains("[query] mscon_componentdemo: 0 rows"), out);
        out = run("set warranty \"24 months\"", "op save", "query mscon_contract billno=HT-001");
        assertTrue(out.contains("[operation] save succeeded") && out.contains("\"warranty\":\"24 months\""), out);
    }

    @Test
    void aContractWhoseTypeHasNoVariablesShowsNeitherPanel() {
        // HT-002 has no type, so no component form opens and both panels stay hidden.
        String out = run("list mscon_contract", "click billlistap " + idOf("HT-002"), "op modify", "show dynfieldpanel", "show componentpanel");
        assertTrue(out.contains("[form] mscon_contract opened from mscon_contract"), out);
        assertTrue(out.contains("[show] dynfieldpanel =  (hidden)\n> show componentpanel\n[show] componentpanel =  (hidden)"), out);
        assertTrue(!out.contains("mscon_componentdemo"), out);
    }
}
