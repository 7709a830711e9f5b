/*
 * Sets up a component and a contract type whose component row hides one field of the component
 * form and makes another required under a new caption, then saves a contract of that type.
 * Reopening the contract and clicking its component tab shows those settings applied to the
 * embedded form. A value typed there is stored in the component entity when the contract is saved,
 * linked back by the contract's id and entity name.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplFormComponentPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theComponentTabFollowsTheTypesSettingsAndIsSavedWithTheContract() {
        shell.run("insert bos_org number=O1 name=HeadOrg", "insert bos_user number=U1 name=Alice",
                "insert mscon_componentdefine number=CD1 name=Demo componententity=mscon_componentdemo status=C enable=true",
                "insert mscon_type number=T1 name=ServiceType status=C enable=true",
                // choosing the component fills its control rows: the form, then guarantor, guaranteeamount, guaranteedate,
                // remark (4) and deliveryplace (5); the template's link fields parentid and parententityid are invisible
                "open mscon_type 100004", "addrow componententry", "set component 100003 0", "set isenablecomponent true 0",
                "set ishidden true 4", "set fieldismustinput true 5", "set fieldshowname \"Place of delivery\" 5", "op save", "close",
                "open mscon_contract", "set billno HT-001", "set conttype 100004", "op save", "close");
        // the contract's id, as the list shows it (saving a contract also stores the records of the other jobs on its form)
        Matcher row = Pattern.compile("\\[(\\d+)\\] HT-001").matcher(shell.run("list mscon_contract"));
        assertTrue(row.find());
        String id = row.group(1);
        // The bill is opened from the list and switched to modify so the tab can be edited;
        // componenttab0 is the tab of the type's first component row.
        String out = shell.run("click billlistap " + id, "op modify", "click componenttabap componenttab0",
                "show remark", "show deliveryplace").replace(System.lineSeparator(), "\n");
        assertTrue(out.contains("[form] mscon_componentdemo in componenttab0\n"), out);
        assertTrue(out.contains("[show] remark =  (hidden)") && out.contains("[show] deliveryplace =  (required) (caption Place of delivery)"), out);
        // The tab is closed before the contract is saved; the query then expects a component row
        // with parentid equal to the contract id, parententityid mscon_contract and the typed
        // place.
        out = shell.run("set deliveryplace Shanghai", "close", "op save", "query mscon_componentdemo");
        assertTrue(out.contains(", parentid=" + id + ", parententityid=mscon_contract, deliveryplace=Shanghai"), out);
    }
}
