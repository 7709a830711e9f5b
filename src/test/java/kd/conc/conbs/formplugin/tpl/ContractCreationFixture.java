/*
 * Builds one data set in a fresh shell: two orgs, a sales type with two leaf children under the
 * contract category, and a leaf amendment type under a second category. It also adds two
 * templates, each the default for one leaf type, with two files on the goods template, two
 * statuses on tabs tab_1 and tab_3, and three contracts. The constants hold the ids these inserts
 * receive, so tests can name rows by meaning.
 */
package kd.conc.conbs.formplugin.tpl;

import kd.conc.conbs.ShellScript;

/** The data the contract-creation jobs run on: orgs, a type tree, templates with files, statuses and contracts. */
public final class ContractCreationFixture {
    /**
     * Ids follow insert order, entry rows included. Adding, removing or reordering an insert in
     * shell() shifts every constant after it.
     */
    public static final String ORG = "100002";
    public static final String SALES = "100006";
    public static final String GOODS = "100007";
    public static final String SERVICES = "100008";
    public static final String GOODS_TEMPLATE = "100010";
    public static final String SERVICE_TEMPLATE = "100012";
    public static final String SUPPLY = "100018";
    public static final String UPKEEP = "100019";
    public static final String SUPPLEMENT = "100020";

    private ContractCreationFixture() {
    }

    public static ShellScript shell() {
        ShellScript shell = new ShellScript();
        // CT-001 and CT-002 sit in O1 with creator 100001, the user. CT-003 sits in O2 and has no
        // creator, so filters by org or creator set it apart.
        shell.run("insert bos_user number=U1 name=Alice",
                "insert bos_org number=O1 name=HeadOffice",
                "insert bos_org number=O2 name=Branch",
                "insert mscon_category number=C1 name=Contracts entity=mscon_contract status=C",
                "insert mscon_category number=C2 name=Changes entity=mscon_xcontract status=C",
                "insert mscon_type number=T0 name=Sales status=C category=100004 isleaf=false longnumber=T0",
                "insert mscon_type number=T1 name=Goods status=C category=100004 isleaf=true parent=100006 longnumber=T0.T1",
                "insert mscon_type number=T2 name=Services status=C category=100004 isleaf=true parent=100006 longnumber=T0.T2",
                "insert mscon_type number=T9 name=Amendment status=C category=100005 isleaf=true longnumber=T9",
                "insert mscon_modelcontract number=M1 name=GoodsTemplate status=C applytypeentry.entrycontype=100007 applytypeentry.isdefaulttype=true",
                "insert mscon_modelcontract number=M2 name=ServiceTemplate status=C applytypeentry.entrycontype=100008 applytypeentry.isdefaulttype=true",
                "upload /tpl/goods.docx src/test/resources/docs/contract.docx", "upload /tpl/goods-annex.docx src/test/resources/docs/edited.docx",
                "insert bos_attachment fbilltype=mscon_modelcontract finterid=100010 fattachmentpanel=modelattachment fnumber=rc-1 fattachmentname=goods.docx ffileid=/tpl/goods.docx",
                "insert bos_attachment fbilltype=mscon_modelcontract finterid=100010 fattachmentpanel=modelattachment fnumber=rc-2 fattachmentname=goods-annex.docx ffileid=/tpl/goods-annex.docx",
                "insert mscon_status number=S1 name=Draft status=C tabgroup=tab_1",
                "insert mscon_status number=S2 name=Running status=C tabgroup=tab_3",
                "insert mscon_contract billno=CT-001 billname=Supply org=100002 conttype=100007 contstatus=100016 conmprop=A creator=100001",
                "insert mscon_contract billno=CT-002 billname=Upkeep org=100002 conttype=100008 contstatus=100017 conmprop=B creator=100001",
                "insert mscon_contract billno=CT-003 billname=Supplement org=100003 conttype=100007 contstatus=100017 conmprop=C");
        return shell;
    }
}
