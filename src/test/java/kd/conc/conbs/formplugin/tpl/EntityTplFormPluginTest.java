/*
 * Covers the main contract form on a shared set of master data. The tests check the defaults of a
 * new contract, how amounts follow the tax rate and performance rates, annex uploads and the
 * refusal of negative amounts. Further tests cover the party fields, closing with a reason and
 * pushing a performance bill. The rest cover licence-refused machine review, a toolbar that
 * follows the reloaded status, import checked row by row, and the submit check of template
 * variables against the document's bookmarks.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplFormPluginTest {
    /**
     * JUnit makes a fresh instance per test, so ids counted from 100001 repeat in every test.
     */
    private final ShellScript shell = new ShellScript();

    /**
     * Creation order fixes the ids: currency 100001, O1 100002, its department D1 100003, the user
     * 100004 permitted on both, tax rates 100005 and 100006, and the default settlement type
     * 100007.
     */
    @BeforeEach
    void masterData() {
        shell.run("insert bd_currency number=CNY name=RMB amtprecision=2 priceprecision=4",
                "insert bos_org number=O1 name=HeadOrg iscompany=true basecurrency=100001",
                "insert bos_org number=D1 name=SalesDept parent=100002",
                "insert bos_user number=U1 name=Alice dpt=100003 permorgs=100002,100003",
                "insert bd_taxrate number=V13 name=VAT13 taxrate=13 enable=1",
                "insert bd_taxrate number=V6 name=VAT6 taxrate=6 enable=1",
                "insert bd_settlementtype number=JS01 name=Transfer isdefault=true enable=1");
    }

    private static String lines(String out) {
        return out.replace(System.lineSeparator(), "\n");
    }

    @Test
    void aNewContractGetsItsDefaultsAndTheAmountsFollowTaxAndRate() {
        String out = lines(shell.run("open mscon_contract", "show"));
        // A new contract takes the org, the user and the user's department from the user record,
        // plus the default settlement type and the org's base currency.
        assertTrue(out.contains("  org = [100002] O1 HeadOrg\n  user = [100004] U1 Alice\n  dept = [100003] D1 SalesDept\n"), out);
        assertTrue(out.contains("settletype = [100007] JS01 Transfer") && out.contains("settlecurrency = [100001] CNY RMB"), out);
        out = lines(shell.run("set istax true", "set ispayrate true", "set taxrateid 100005", "addrow performentry",
                "addrow performentry", "set performrate 60 0", "set performrate 40 1", "set signallamount 2260", "show"));
        // Worked case: at 13% with tax included, a total of 2260 splits into 2260 / 1.13 = 2000.00
        // and 260.00 tax, and the 60/40 rows get 1356.00 and 904.00 of the total.
        assertTrue(out.contains("  signamount = 2000.00\n  signtaxamount = 260.00\n  signallamount = 2260\n"), out);
        assertTrue(out.contains("0: seq=1, performrate=60, performamount=1356.00,") && out.contains("1: seq=2, performrate=40, performamount=904.00,"), out);
        out = lines(shell.run("set taxrate 6", "set istax false", "set signamount 1000", "show"));
        // At 6% with tax excluded, a signamount of 1000 gives 60.00 tax and 1060.00 in all, split
        // into 636.00 and 424.00.
        assertTrue(out.contains("  signamount = 1000\n  signtaxamount = 60.00\n  signallamount = 1060.00\n"), out);
        assertTrue(out.contains("performamount=636.00") && out.contains("performamount=424.00"), out);
    }

    @Test
    void anAnnexUploadedIntoARowShowsItsUploaderAlsoAfterReopening() {
        // The contract becomes 100008, the id reopened below; the file goes into row 0 of the
        // annex entry and the bill is saved again.
        shell.run("open mscon_contract", "set billno HT-001", "op save", "addrow attentry",
                "upload attachment src/test/resources/docs/contract.docx 0", "op save", "close");
        String out = shell.run("open mscon_contract 100008", "show");
        assertTrue(out.contains("attachname=contract.docx, uploader=[100004] U1 Alice, uploadtime="), out);
    }

    @Test
    void aNegativeAmountIsRefusedOutsideASupplementaryAgreement() {
        String out = shell.run("open mscon_contract", "set signamount 1000", "set signamount -5", "show signamount");
        // The negative value is refused with a tip, and signamount keeps 1000.
        assertTrue(out.contains("[tip] conmprop为“”时，才能录入负数。") && out.contains("[show] signamount = 1000"), out);
    }

    @Test
    void thePartiesFollowTheCountThePositionAndThePermissions() {
        // O2 becomes 100008, the counterpart 100009 and the type 100010 with paydirect REC.
        shell.run("insert bos_org number=O2 name=OtherOrg", "insert mscon_counterpart number=CP1 name=PartnerCo status=C enable=true",
                "insert mscon_type number=T1 name=SalesType paydirect=REC", "open mscon_contract", "set conttype 100010");
        String out = lines(shell.run("show patype", "set mainpartamount 3", "set pbtype mscon_counterpart", "set pctype bos_org",
                "f7 parta", "f7 partb", "set partb 100009", "show partbname"));
        assertTrue(out.contains("[show] patype = bos_org\n  items: bos_org=bos_org, bd_customer=bd_customer, mscon_counterpart="), out);
        // The org lookup offers only the user's permitted orgs, HeadOrg and SalesDept, and leaves
        // OtherOrg out.
        assertTrue(out.contains("[f7] parta (bos_org): 2 rows\n  [100002] O1 HeadOrg\n  [100003] D1 SalesDept\n"), out);
        assertTrue(out.contains("[f7] partb (mscon_counterpart): 1 rows\n  [100009] CP1 PartnerCo\n"), out);
        assertTrue(out.contains("[show] partbname = PartnerCo"), out);
        out = lines(shell.run("set mainpartamount 1", "show pctype", "set selfposition D", "show"));
        // Lowering the count to 1 clears party C's type; choosing position D then shows a count of
        // 3 again, with party D's type set to bos_org.
        assertTrue(out.contains("[show] pctype = \n") && out.contains("  selfposition = D\n  mainpartamount = 3\n"), out);
        assertTrue(out.contains("  pdtype = bos_org\n"), out);
    }

    @Test
    void closeAsksForAReasonThenRerunsTheOperationAndStampsIt() {
        String out = lines(shell.run("open mscon_contract", "set billno HT-001", "op save", "op bizclose"));
        // bizclose first opens a confirmation dialog carrying the bill number and the operation
        // key, instead of closing the contract.
        assertTrue(out.contains("[form] mscon_operate_confirm opened from mscon_contract\n[params] {contnoinfo=HT-001, opkey=bizclose}"), out);
        out = lines(shell.run("set description_close \"customer withdrew\"", "click btnok", "query mscon_contract"));
        assertTrue(out.contains("[operation] bizclose succeeded"), out);
        // OK on the dialog reruns bizclose, which stamps the closer, the reason and a close date.
        assertTrue(out.contains("concloser=[100004] U1 Alice, closereason=customer withdrew, conclosedate=20"), out);
    }

    @Test
    void pushPerformOpensTheDownstreamPerformBillOnce() {
        String out = lines(shell.run("insert mscon_performtype number=PT1 name=PayPerform performentity=mscon_performplanout status=C enable=true",
                "insert mscon_type number=T1 name=PurchaseType status=C enable=true paydirect=PAY performtype=100008",
                "open mscon_contract", "set billno HT-001", "set conttype 100009", "op save", "op pushperform", "show srcbillnumber", "close",
                "op pushperform", "query mscon_performplanout"));
        // The push opens the new perform bill with the source number; after it is closed, a second
        // push still leaves one perform record, pointing to contract 100010.
        assertTrue(out.contains("[operation] pushperform succeeded\n[form] mscon_performplanout opened from mscon_contract\n")
                && out.contains("> show srcbillnumber\n[show] srcbillnumber = HT-001\n"), out);
        assertTrue(out.contains("[query] mscon_performplanout: 1 rows\n") && out.contains("srcbillentity=mscon_contract, srcbillid=100010"), out);
    }

    @Test
    void pushPerformWithoutAPerformBillOrAConversionToItSaysSoAndCreatesNothing() {
        String out = shell.run("open mscon_contract", "set billno HT-001", "op save", "op pushperform");
        assertTrue(out.contains("[tip] 生成履约失败，请检查合同类型或单据转换配置。"), out);
        // A type whose perform entity is bd_contract gives the same failure tip and creates no
        // bd_contract row.
        out = shell.run("insert mscon_performtype number=PT9 name=MasterData performentity=bd_contract status=C enable=true",
                "insert mscon_type number=T9 name=Other status=C enable=true performtype=100009", "close",
                "open mscon_contract", "set billno HT-002", "set conttype 100010", "op save", "op pushperform", "query bd_contract");
        assertTrue(out.contains("[tip] 生成履约失败，请检查合同类型或单据转换配置。") && out.contains("[query] bd_contract: 0 rows"), out);
    }

    @Test
    void machineReviewIsRefusedByTheLicence() {
        // The toolbar button and the history operation are each refused by the licence with a tip,
        // and neither succeeds.
        String out = lines(shell.run("open mscon_contract", "set billno HT-001", "op save", "click bar_tda", "op tdahistory"));
        assertTrue(out.contains("[tip] 尚未购买该功能对应的许可，请购买后再使用。\n[tip] 没有许可："), out);
        assertTrue(!out.contains("tda succeeded") && !out.contains("tdahistory succeeded"), out);
    }

    @Test
    void theToolbarFollowsTheStatusReloadedAfterAnOperation() {
        String out = lines(shell.run("open mscon_contract", "set billno HT-001", "op save", "show bar_draw", "show bar_signstart"));
        assertTrue(out.contains("[show] bar_draw = \n") && out.contains("[show] bar_signstart =  (hidden)"), out);
        // A second form on contract 100008 saves another status; its close goes through the
        // editor's beforeUpload_close and afterUpload_close answers before the form closes.
        out = lines(shell.run("open mscon_contract 100008", "set contstatus 1739036356606181376", "op save", "close",
                "weboffice webofficeap onGetCustomParam {\"id\":\"beforeUpload_close\",\"data\":\"{\\\"data\\\":{\\\"result\\\":\\\"nochange\\\"}}\"}",
                "weboffice webofficeap onGetCustomParam {\"id\":\"afterUpload_close\"}", "show contstatus"));
        // The first form still shows the old status, because nothing has reloaded it yet.
        assertTrue(out.contains("[form] mscon_contract closed\n") && out.contains("[show] contstatus = [1739036353116520448] DT-001 Drafting"), out);
        // An operation, here pushperform, reloads the status and the toolbar with it: draw hidden,
        // sign-start shown, sign-finish hidden.
        out = lines(shell.run("op pushperform", "show contstatus", "show bar_draw", "show bar_signstart", "show bar_signfinish"));
        assertTrue(out.contains("[show] contstatus = [1739036356606181376] AP-005 Approved\n> show bar_draw\n[show] bar_draw =  (hidden)\n"
                + "> show bar_signstart\n[show] bar_signstart = \n> show bar_signfinish\n[show] bar_signfinish =  (hidden)"), out);
        out = lines(shell.run("set signmodel C", "op pushperform", "show bar_signstart", "show bar_signfinish"));
        // With sign model C the two sign buttons swap.
        assertTrue(out.contains("[show] bar_signstart =  (hidden)\n> show bar_signfinish\n[show] bar_signfinish = \n"), out);
    }

    @Test
    void anImportOutsideTheUsersOrgsIsRefusedAndTheRestGetTheirDefaults() {
        String out = lines(shell.run("insert bos_org number=O2 name=OtherOrg", "insert bos_org number=D2 name=OtherDept parent=100008",
                "import mscon_contract \"[{'billcretype':'3','billno':'IMP-1','org':{'number':'O1'},'dept':{'number':'D1'}},"
                        + "{'billcretype':'3','billno':'IMP-2','org':{'number':'O2'}},"
                        + "{'billcretype':'3','billno':'IMP-3','org':{'number':'O1'},'dept':{'number':'D2'}}]\"",
                "query mscon_contract"));
        // Rows are checked one at a time: row 2's org lies outside the user's orgs, row 3's
        // department belongs to O2, and only row 1 is saved, as 100010.
        assertTrue(out.contains("[import] row 1 saved: id 100010\n[import] row 2 refused: 所属组织“O2”不在用户权限范围内。\n"
                + "[import] row 3 refused: 部门“D2”不是所属组织可用的行政组织或当前人员所在的部门。\n"), out);
        // The imported row gets the same defaults as a contract made on the form, including the
        // settle org taken from its org, conmprop B and version 1.
        assertTrue(out.contains("[query] mscon_contract: 1 rows\n  id=100010, billno=IMP-1, billstatus=A, org=[100002] O1 HeadOrg, "
                + "settleorg=[100002] O1 HeadOrg, user=[100004] U1 Alice, dept=[100003] D1 SalesDept, conmprop=B, billcretype=3, version=1"), out);
        assertTrue(out.contains("settletype=[100007] JS01 Transfer, settlecurrency=[100001] CNY RMB"), out);
    }

    @Test
    void submitIsCancelledWhenATemplateVariableWasDeletedOrARequiredOneIsEmpty() {
        // Variables 100008 and 100009 and template 100010 are created; the template's settings
        // require partyname but not deleted, and a mapping fills partyname from the contract's
        // partaname field.
        shell.run("insert mscon_vardata number=partyname name=PartyName status=C enable=true fieldkind=CON_E vartype=A",
                "insert mscon_vardata number=deleted name=DeletedVar status=C enable=true fieldkind=CON_E vartype=A",
                "insert mscon_modelcontract number=M1 name=Model1",
                "insert mscon_modelcontract_var modelcontract=100010 setting_tag=\"{'var_text':[{'markNumber':'var_text_partyname',"
                        + "'markIsMust':'true'},{'markNumber':'var_text_deleted','markIsMust':'false'}]}\"",
                // the mapping is stored data that meets the mapping's own save check
                "insert mscon_bizmapping number=BM1 name=Mapping entity=mscon_contract entryentity.vardata=100008 entryentity.bizfieldnumber=partaname",
                // submit asks for a contract type of the contract's own category; it is chosen first, as choosing a type clears the template
                "insert mscon_category number=C1 name=Contract entity=mscon_contract",
                "insert mscon_type number=T1 name=Purchase category=100014",
                "open mscon_contract", "set billno HT-001", "set conttype 100015", "set contform A", "set modelcontract 100010");
        // the editor answers which bookmarks the document holds; the document plug-in caches them
        String out = shell.run("weboffice webofficeap onGetAllBookmarks {\"id\":\"afterBindData\",\"bookmarks\":[\"var_text_partyname\"]}",
                "op submit");
        // With only the partyname bookmark in the document, the deleted variable is reported and
        // the submit stops.
        assertTrue(out.contains("[error] 合同范本中的字段变量 'DeletedVar' 在合同中被删除,请检查后重试。") && !out.contains("succeeded"), out);
        out = shell.run("weboffice webofficeap onGetAllBookmarks {\"id\":\"afterBindData\",\"bookmarks\":[\"var_text_partyname\",\"var_text_deleted\"]}",
                "op submit");
        // With both bookmarks present the next check runs, and the empty partaname behind
        // partyname stops the submit.
        assertTrue(out.contains("[error] 字段'PartyName'值不能为空。") && !out.contains("succeeded"), out);
        // a bookmark of no variable, ahead of the required one, does not end the check
        out = shell.run("weboffice webofficeap onGetAllBookmarks {\"id\":\"afterBindData\",\"bookmarks\":[\"var_text_other\",\"var_text_partyname\",\"var_text_deleted\"]}",
                "op submit");
        assertTrue(out.contains("[error] 字段'PartyName'值不能为空。") && !out.contains("succeeded"), out);
        // Once partaname is filled, the submit goes through.
        out = shell.run("set partaname \"Alpha Ltd\"", "op submit");
        assertTrue(out.contains("[operation] submit succeeded"), out);
    }
}
