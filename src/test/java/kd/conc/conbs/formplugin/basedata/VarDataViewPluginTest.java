/*
 * Builds an audited contract type that holds two elements and a component, plus sibling, child and
 * foreign types. It then opens the element view from the mscon_type list and checks the parameters
 * passed, the type tree, the element rows, tree search, and reopening the type. Ids follow
 * insertion order: orgs 100001–100002, categories 100003–100004, elements 100005–100006, component
 * define 100007.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class VarDataViewPluginTest {
    private static final String NL = System.lineSeparator();
    private final ShellScript shell = new ShellScript();

    @Test
    void theElementViewListsTheFocusedTypesElementsForTheChosenOrgs() {
        // V2 is inserted with status A while everything else has status C. T1 is created through
        // the form and taken through save, submit and audit.
        shell.run("insert bos_org number=O1 name=North", "insert bos_org number=O2 name=South",
                "insert mscon_category number=C1 name=Contract entity=mscon_contract status=C",
                "insert mscon_category number=C2 name=Change entity=mscon_xcontract status=C",
                "insert mscon_vardata number=V1 name=Budget fieldkind=DEF_F vartype=A status=C",
                "insert mscon_vardata number=V2 name=Draft fieldkind=DEF_F vartype=A status=A",
                "insert mscon_componentdefine number=CD1 name=Guarantee componententity=mscon_componentdemo status=C",
                "open mscon_type", "set number T1", "set name Sales", "set createorg 100001", "set category 100003",
                "addrow dynamicentryentity", "addrow dynamicentryentity", "set varnumber 100005 0", "set varnumber 100006 1",
                "addrow componententry", "set component 100007 0", "op save", "op submit", "op audit", "close");
        // The id of T1 is read from the query output, because later steps refer to it by id.
        String t1 = ContractTypePluginTest.id(shell.run("query mscon_type number=T1"));
        // T2 belongs to the other org, X1 is a leaf under the other category, and T3 is a child of
        // T1.
        shell.run("insert mscon_type number=T2 name=Purchase createorg=100002 category=100003 status=C",
                "insert mscon_type number=X1 name=ChangeOrder createorg=100001 category=100004 status=C isleaf=true",
                "insert mscon_type number=T3 name=Lease createorg=100001 category=100003 status=C parent=" + t1);
        // The list is filtered to org 100001, T1 is clicked, and the view is opened from the
        // toolbar.
        String out = shell.run("list mscon_type createorg.id=100001", "click billlistap " + t1, "click tblshowvarview",
                "show treeview", "show");
        // The view receives the focused type's id and the list's org filter as a list.
        assertTrue(out.contains("[params] {contractTypeId=" + t1 + ", orgIds=[100001]}"), out);
        // The tree must end at Sales, shown collapsed (+) and marked (*), with the next output
        // being "> show". T2 and X1 do not appear.
        assertTrue(out.contains("[show] treeview = " + NL + "  全部类型" + NL + "    + Sales *" + NL + "> show"), out);
        // A built-in org element of kind CON_E is listed even though no such element was inserted.
        assertTrue(out.contains("number=org, name=org, fieldkind=CON_E"), out);
        // Only the element with status C is listed; V2, with status A, is left out.
        assertTrue(out.contains("number=V1, name=Budget, fieldkind=DEF_F") && !out.contains("V2"), out);
        // The component contributes its own field, guarantor, with kind CON_C.
        assertTrue(out.contains("number=guarantor, name=guarantor, fieldkind=CON_C"), out);

        out = shell.run("click searchap Sales", "click searchap Sales", "click searchap Nothing");
        // Repeating the same search reports completion, and a term with no hit reports that
        // nothing was found.
        assertTrue(out.contains("[tip] 已完成搜索" + NL) && out.contains("[tip] 已完成搜索，没有找到搜索项。"), out);
        out = shell.run("click bar_opencontype", "show paydirect");
        // bar_opencontype opens mscon_type from the view.
        assertTrue(out.contains("[form] mscon_type opened from mscon_vardataview"), out);
        out = shell.run("show");
        // The type opens in VIEW mode on T1.
        assertTrue(out.contains("[show] mscon_type VIEW id=" + t1), out);
    }
}
