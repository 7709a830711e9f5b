/*
 * Exercises the contract list's toolbar through a shell seeded by ContractCreationFixture: the
 * three create buttons and their dialogs, the org F7 in those dialogs, and the refusals and
 * success of copy and renewal. Each test sends commands to the shell and asserts on its text
 * output. The create data handed to the new contract is read back through ContractCreateInfoHelper
 * from the session's top form. Later commands act on the form or selection left by earlier ones,
 * so the order of commands within a test matters.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Session;
import kd.conc.conbs.ShellScript;
import kd.conc.conbs.business.helper.ContractCreateInfoHelper;
import kd.conc.conbs.common.enums.CreateTypeEnum;
import kd.conc.conbs.common.pojo.ContractCreateData;

class EntityTplListOfficePluginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own fixture shell with the
     * org, types and contracts named by ContractCreationFixture's constants.
     */
    private final ShellScript shell = ContractCreationFixture.shell();

    @Test
    void eachCreateButtonOpensItsDialogAndItsReturnOpensANewContract() {
        // Each dialog is closed without OK before the next button is clicked, so only the last
        // one, the form dialog, is still open for the OK further down.
        String out = shell.run("list mscon_contract org.id=100002", "click tblcreate_modelcont", "close",
                "click tblcreate_nonmodelcont", "close", "click tblcreate_form");
        // The list's org filter, 100002, reaches the model dialog as its org parameter. The
        // expected text is written with \n and converted to the platform separator before the
        // match.
        assertTrue(out.contains("[form] mscon_createmodcont opened from mscon_contract\n[params] {org=[\"100002\"]}".replace("\n", System.lineSeparator())), out);
        assertTrue(out.contains("[form] mscon_nonmodelcont opened from mscon_contract"), out);
        assertTrue(out.contains("[form] mscon_contform opened from mscon_contract"), out);
        assertTrue(!out.contains("[form] mscon_contract opened from"), "a dialog closed without OK opens no contract: " + out);

        // Confirming the form dialog with the goods type closes it and opens a new contract from
        // the list. The create data then records the form create type, the list's org and the
        // chosen type.
        out = shell.run("set conttype " + ContractCreationFixture.GOODS, "click btnok");
        assertTrue(out.contains("[form] mscon_contform closed") && out.contains("[form] mscon_contract opened from mscon_contract"), out);
        // After the OK, the session's top form is the newly opened contract, so its create data is
        // what the dialog handed over.
        ContractCreateData data = ContractCreateInfoHelper.getInfo(Session.current().top());
        assertEquals(CreateTypeEnum.CREATE_FORM, data.getCreateType());
        assertEquals(ContractCreationFixture.ORG, data.getOrgFiled());
        assertEquals(ContractCreationFixture.GOODS, data.getTypeFiled());
    }

    @Test
    void eachCreateDialogsOrgF7OffersOnlyTheOrgsTheUserMayUse() {
        // A plain shell rather than the fixture, so only the two orgs inserted here exist. The
        // user's permorgs names 100002, the id that ORG-A gets as the row inserted right after the
        // user.
        ShellScript own = new ShellScript();
        own.run("insert bos_user number=U1 name=Alice permorgs=100002", "insert bos_org number=ORG-A name=OrgA",
                "insert bos_org number=ORG-B name=OrgB", "list mscon_contract");
        // Each of the three dialogs must list only ORG-A in its org F7: one row out of the two
        // orgs.
        for (String button : new String[] {"tblcreate_modelcont", "tblcreate_nonmodelcont", "tblcreate_form"}) {
            String out = own.run("click " + button, "f7 orgfield", "close");
            assertTrue(out.contains("[f7] orgfield (bos_org): 1 rows" + System.lineSeparator() + "  [100002] ORG-A OrgA"), out);
        }
    }

    @Test
    void copyAndRenewalAreRefusedForASupplementaryAgreementAndRenewalForOtherThanOneRow() {
        shell.run("list mscon_contract");
        String out = shell.run("click billlistap " + ContractCreationFixture.SUPPLEMENT, "click tblcopy", "click tblcreate_renew");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of tips. Here that is 2: one for copy and one for renewal of the
        // supplementary agreement.
        assertEquals(2, out.split("\\[tip\\] 请选择合同属性是框架协议或合同的数据。", -1).length - 1, out);
        assertTrue(!out.contains("[operation]"), out);
        // The tip counts show that clicking a selected row unselects it. The first click leaves no
        // row for renewal, the next two leave SUPPLY and UPKEEP both selected, and each renewal
        // draws the one-row tip.
        out = shell.run("click billlistap " + ContractCreationFixture.SUPPLEMENT, "click tblcreate_renew", "click billlistap "
                + ContractCreationFixture.SUPPLY, "click billlistap " + ContractCreationFixture.UPKEEP, "click tblcreate_renew");
        assertEquals(2, out.split("\\[tip\\] 请选择一行数据。", -1).length - 1, out);
        assertTrue(!out.contains("[operation]"), out);
        // Clicking SUPPLY again leaves UPKEEP as the single selected row, so renewal runs without
        // any tip.
        out = shell.run("click billlistap " + ContractCreationFixture.SUPPLY, "click tblcreate_renew");
        assertTrue(out.contains("[operation] create_renew succeeded") && !out.contains("[tip]"), out);
    }

    @Test
    void copyOpensTheFocusedContractAsANewSavedContractWithItsDocumentRowsStampedAnew() {
        // Inserts a lease contract, id 100021, whose single attachment row is the main file, then
        // uploads a document into attachment row 0 and saves.
        shell.run("insert mscon_contract billname=Lease org=100002 conttype=100007 contstatus=100016 conmprop=A attentry.ismain=true",
                "open mscon_contract 100021", "upload attachment src/test/resources/docs/contract.docx 0", "op save");
        // Two rows are selected, but copy works on the last clicked, 100021. The query then finds
        // two Lease contracts: the original and the saved copy.
        String out = shell.run("list mscon_contract", "click billlistap " + ContractCreationFixture.SUPPLY, "click billlistap 100021",
                "click tblcopy", "show", "query mscon_contract billname=Lease");
        assertTrue(out.contains("[form] mscon_contract opened from mscon_contract") && out.contains("[operation] saveop succeeded")
                && out.contains("[operation] copy succeeded") && out.contains("mscon_contract: 2 rows"), out);
        // The copy's main document is a new attachment, 100023, named after the bill name, with
        // the current user as uploader and an upload time stamped anew.
        assertTrue(out.contains("ismain=true, attachment=[100023] Lease.docx, attachname=Lease.docx, uploader=[100001] U1 Alice, uploadtime="), out);
    }
}
