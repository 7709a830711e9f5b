/*
 * Tests the intelligent extract child form of a contract. An extract record's results are shown
 * against the variables that a mapping ties to contract fields. A fillForm call from the control
 * writes the edited values back into the header, the perform entry and the record. Each test seeds
 * an org, variables of type A (header) and B (entry), a mapping, an enabled scheme, a saved
 * contract and a record created one minute earlier.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class IntelligentExtractPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theResultsAreShownEditedAndHandedBackToTheContract() {
        // Variables V01 and V02 (ids 100002 and 100003) map to billname and to description of the
        // perform entry. The record's single result, Alpha, belongs to V01.
        shell.run("insert bos_org number=O1 name=Org1", "insert mscon_vardata number=V01 name=Seller vartype=A", "insert mscon_vardata number=V02 name=Stage vartype=B",
                "insert mscon_bizmapping number=M1 entity=mscon_contract entryentity.vardata=100002;100003 entryentity.bizfieldnumber=billname;description",
                "insert mscon_aiextractscheme number=E1 name=Extract entity=mscon_contract method=C status=C extractentry.contractvardata=100002;100003",
                "open mscon_contract", "set billname Purchase", "set org 100001", "addrow performentry", "set description Advance 0", "op save",
                "insert mscon_extractrecord billno=T1 executionstatus=0 extractsrcentity=mscon_contract extractsrcbillid=100010 pickscheme=100007 "
                        + "createtime=now-1m extinfoentry.vardata=100002 extinfoentry.bmextractresult_tag=Alpha");
        String shown = shell.run("child mscon_intelligentextract entityname=mscon_contract billid=100010");
        // Each shown item joins the mapped field and its current value, Purchase, with the
        // variable's name and number and the extracted value.
        assertTrue(shown.contains("\"method\":\"update\"") && shown.contains("\"srcnumber\":\"billname\",\"srcvalue\":\"Purchase\",\"title\":\"Seller\","
                + "\"number\":\"V01\",\"value\":\"Alpha\""), shown);
        // fillForm sets billname from the head and writes V02's two values into description of
        // performentry row by row. The one existing row takes Deposit, and a second row is added
        // for Delivery.
        String back = shell.run("click customcontrolap \"fillForm {'taskid':'T1','data':{'head':[{'srcnumber':'billname','value':'Alpha Ltd','number':'V01'}],"
                + "'entrys':[{'srcnumber':'performentry','srcfields':[{'number':'description'}],'fields':[{'number':'V02'}],'values':[{'V02':'Deposit'},{'V02':'Delivery'}]}]}}\"",
                "close", "show billname", "show description 1", "show performentry", "close", "open mscon_extractrecord 100012", "show");
        // The entry now shows two rows, the second holding Delivery.
        assertTrue(back.contains("billname = Alpha Ltd") && back.contains("description 1 = Delivery") && back.contains("performentry = [0], [0]\n"), back);
        // The record, opened as 100012, stores the edited header value Alpha Ltd in
        // verifyextractresult.
        assertTrue(back.contains("verifyextractresult=Alpha Ltd"), back);
    }

    @Test
    void anEntryWhoseFirstMappedVariableHasNoRowsInTheRecordIsStillShown() {
        // Both mapped variables here are entry fields, description and performrate. The record
        // holds a result only for V03, the second; the first, V02, has no row.
        shell.run("insert bos_org number=O1 name=Org1", "insert mscon_vardata number=V02 name=Stage vartype=B", "insert mscon_vardata number=V03 name=Rate vartype=B",
                "insert mscon_bizmapping number=M1 entity=mscon_contract entryentity.vardata=100002;100003 entryentity.bizfieldnumber=description;performrate",
                "insert mscon_aiextractscheme number=E1 name=Extract entity=mscon_contract method=C status=C extractentry.contractvardata=100002;100003",
                "open mscon_contract", "set billname Purchase", "set org 100001", "addrow performentry", "set description Advance 0", "op save",
                "insert mscon_extractrecord billno=T1 executionstatus=0 extractsrcentity=mscon_contract extractsrcbillid=100010 pickscheme=100007 "
                        + "createtime=now-1m extinfoentry.vardata=100003 extinfoentry.bfbillresult_tag=0.3");
        String shown = shell.run("child mscon_intelligentextract entityname=mscon_contract billid=100010");
        // The perform entry still appears in the update, although its first mapped variable found
        // no result.
        assertTrue(shown.contains("\"method\":\"update\"") && shown.contains("\"srcnumber\":\"performentry\""), shown);
    }
}
