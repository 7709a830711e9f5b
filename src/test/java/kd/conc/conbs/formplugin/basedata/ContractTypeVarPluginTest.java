/*
 * Checks the component and element entries of the contract-type form: picking a component
 * definition fills its control rows, element rows lock their belonging entry by type, and once a
 * contract refers to the saved type the rows and their buttons lock.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractTypeVarPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void aComponentListsItsControlsAndTheRowsLockOnceTheTypeIsReferenced() {
        // Ids follow insert order: C1 100001, CD1 100002, CD2 100003, V1 100004, V2 100005.
        shell.run("insert mscon_category number=C1 name=Contract entity=mscon_contract status=C",
                "insert mscon_componentdefine number=CD1 name=Guarantee componententity=mscon_componentdemo status=C",
                "insert mscon_componentdefine number=CD2 name=Guarantee2 componententity=mscon_componentdemo status=C",
                "insert mscon_vardata number=V1 name=Budget fieldkind=DEF_F vartype=A status=C",
                "insert mscon_vardata number=V2 name=Site fieldkind=DEF_F vartype=B status=C");
        String out = shell.run("open mscon_type", "set number T1", "set name Sales", "set category 100001",
                "addrow componententry", "set component 100002 0", "show", "f7 component 1");
        // The captured control count is compared with the locked row count after reopening.
        Matcher controls = Pattern.compile("component=\\[100002\\] CD1 Guarantee, componententry_d=(\\d+) rows").matcher(out);
        assertTrue(controls.find(), out);
        assertTrue(out.contains("controlid=mscon_componentdemo, controlpid=0, fieldkey=mscon_componentdemo, fieldname=示例构件"), out);
        assertTrue(out.contains("fieldkey=guarantor, fieldname=guarantor, fieldshowname=guarantor, fieldkind=FIELDAP, fieldismustinput=true"), out);
        // CD1 is already used on row 0, so the second row's picker offers only CD2.
        assertTrue(out.contains("[f7] component (mscon_componentdefine): 1 rows") && out.contains("CD2 Guarantee2"), out);

        out = shell.run("addrow dynamicentryentity", "addrow dynamicentryentity", "set varnumber 100004 0", "set varnumber 100005 1",
                "show belongentry 0", "show belongentry 1", "set component null 0", "show");
        // V1 (vartype A) gets a disabled belonging entry, while V2 (vartype B) is left blank and
        // editable.
        assertTrue(out.contains("[show] belongentry 0 =  (disabled)"), out);
        assertTrue(out.contains("[show] belongentry 1 = " + System.lineSeparator()), out);
        // Clearing the component also drops its control rows, leaving row 0 with only its seq.
        assertTrue(out.contains("componententry: 1 rows" + System.lineSeparator() + "    0: seq=1" + System.lineSeparator()), out);

        shell.run("set component 100002 0", "op save", "close");
        String id = ContractTypePluginTest.id(shell.run("query mscon_type number=T1"));
        shell.run("insert mscon_contract billno=K1 conttype=" + id);
        out = shell.run("open mscon_type " + id, "show", "show deletedynamicentry", "show moveentryup_up");
        // After the reference the control rows show as locked with the same count, and the element
        // row keeps its V1 value and name.
        assertTrue(out.contains("componententry_d=" + controls.group(1) + " rows (locked)") && out.contains("varnumber=[100004] V1 Budget, showname=Budget"), out);
        assertTrue(out.contains("[show] deletedynamicentry =  (disabled)") && out.contains("[show] moveentryup_up =  (disabled)"), out);
    }
}
