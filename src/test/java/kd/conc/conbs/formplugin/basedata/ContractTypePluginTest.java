/*
 * Drives the contract type form through a scripted ShellScript session and checks the printed
 * output. It covers how choosing a category and a pay direction rebuilds the element tree and
 * shows or hides dependent fields, how a new type copies its parent, which rows the selection
 * lists offer, and which checks save, submit and update apply. Each test sends commands with
 * shell.run and asserts on substrings of the returned text. The helpers id, row and treeRows pull
 * numbers out of that text so later commands can refer to them. The tests rely on the shell
 * handing out ids in insert order, starting at 100001 for the seed records.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractTypePluginTest {
    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own shell.
     */
    private final ShellScript shell = new ShellScript();

    @BeforeEach
    void data() {
        // Seeds two categories (C1 on mscon_contract, C2 on mscon_xcontract), two perform types
        // and three variables; V1 and V2 have field kind DEF_F and V3 has CON_E. In this order
        // they take ids 100001 to 100007, which the tests use directly: category 100001 is C1,
        // performtype 100003 is PT1 and varnumber 100005 is V1.
        shell.run("insert mscon_category number=C1 name=Contract entity=mscon_contract status=C",
                "insert mscon_category number=C2 name=Change entity=mscon_xcontract status=C",
                "insert mscon_performtype number=PT1 name=Outgoing performentity=mscon_performplanout status=C",
                "insert mscon_performtype number=PT2 name=Incoming performentity=mscon_performplanin status=C",
                "insert mscon_vardata number=V1 name=Budget fieldkind=DEF_F vartype=A status=C",
                "insert mscon_vardata number=V2 name=Site fieldkind=DEF_F vartype=B status=C",
                "insert mscon_vardata number=V3 name=Entity fieldkind=CON_E vartype=A status=C");
    }

    /** The id of the one record the query printed. */
    static String id(String out) {
        // Line separators are first turned into \n so the pattern matches on any platform. A
        // record line is a newline, two spaces, id=digits and a comma, so a line "  id=42,
        // number=P1" gives "42". If no such line exists, the assertion fails and shows the whole
        // output.
        Matcher m = Pattern.compile("\\n  id=(\\d+),").matcher(out.replace(System.lineSeparator(), "\n"));
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** The index of the first entry row that the shell shows with this text. */
    static String row(String out, String text) {
        // Entry rows are printed indented four spaces as index, colon and space. The first such
        // line whose rest contains the quoted text wins. Pattern.quote keeps = and , literal, and
        // the trailing comma that callers pass stops "itemkey=org," from also matching a longer
        // key that begins with org.
        Matcher m = Pattern.compile("\\n    (\\d+): [^\\n]*" + Pattern.quote(text)).matcher(out.replace(System.lineSeparator(), "\n"));
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** The row count the shell shows for the element tree. */
    static String treeRows(String out) {
        // The pattern never spans a line, so no separator handling is needed; "treeentryentity: 12
        // rows" gives "12".
        Matcher m = Pattern.compile("treeentryentity: (\\d+) rows").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void choosingACategoryRebuildsTheElementTreeAndTheTabsFollow() {
        // Category 100001 is C1, whose entity is mscon_contract, so the tree must be rebuilt with
        // that form as the root (itempid=0) and org as a required field.
        String out = shell.run("open mscon_type", "set paydirect PAY", "set category 100001", "show",
                "show dynamicfieldpagetab", "show relconttype");
        assertFalse(treeRows(out).equals("0"), out);
        assertTrue(out.contains("itemid=mscon_contract, itempid=0, itemkey=mscon_contract, itemname=合同, itemtype=FORMAP"), out);
        assertTrue(out.contains("itemkey=org, itemname=org, itemtype=FIELDAP, mustinput=true"), out);
        // Either line ending is accepted after an empty value, and the absence of a " (hidden)"
        // suffix shows the tab is visible.
        assertTrue(out.contains("[show] dynamicfieldpagetab = \n") || out.contains("[show] dynamicfieldpagetab = " + System.lineSeparator()), out);
        // Setting relconttype first and then switching to C2, whose entity is mscon_xcontract,
        // must leave relconttype empty and disabled and must hide both tabs.
        out = shell.run("set relconttype 100001", "set category 100002", "show relconttype", "show dynamicfieldpagetab",
                "show tabpageap1");
        assertTrue(out.contains("[show] relconttype =  (disabled)") && out.contains("[show] dynamicfieldpagetab =  (hidden)")
                && out.contains("[show] tabpageap1 =  (hidden)"), out);
    }

    @Test
    void aNewTypeInheritsItsParentAndTheParentListLeavesOutChangeOrderTypes() {
        // Builds and audits parent P1 on C1 and PAY with PT1 and several flags set, then records
        // its tree row count before closing, so the child can be compared with it.
        shell.run("open mscon_type", "set number P1", "set name Parent", "set category 100001", "set paydirect PAY",
                "set performtype 100003", "set contreview true", "set signmodel A", "set archive true",
                "op save", "op submit", "op audit");
        String parentRows = treeRows(shell.run("show", "close"));
        String parent = id(shell.run("query mscon_type number=P1"));
        // X1 is inserted already audited (status=C) but on C2, the change category; the parent
        // list must still leave it out, which is why P1 must be its only row.
        shell.run("insert mscon_type number=X1 name=ChangeParent category=100002 status=C");
        String out = shell.run("open mscon_type", "f7 parent", "set parent " + parent, "show");
        assertTrue(out.contains("[f7] parent (mscon_type): 1 rows") && out.contains("P1 Parent") && !out.contains("X1 ChangeParent"), out);
        // Each listed value must reappear on the new form once the parent is picked, including the
        // tree row count, which shows the whole element tree was copied.
        for (String value : new String[] {"category = [100001] C1 Contract", "paydirect = PAY", "contreview = true",
                "signmodel = A", "archive = true", "performtype = [100003] PT1 Outgoing", "treeentryentity: " + parentRows + " rows"}) {
            assertTrue(out.contains(value), value + "\n" + out);
        }
        // the copied tree has fresh row ids, its children pointing at the new root row
        Matcher root = Pattern.compile("0: id=(\\d+), seq=1, itemid=mscon_contract").matcher(out);
        assertTrue(root.find(), out);
        assertTrue(out.contains("pid=" + root.group(1) + ", itemid=billno"), out);
    }

    @Test
    void theParentsDisabledCategoryAndOtherDirectionAreCopiedWithoutTheirCascades() {
        // C3 is disabled (enable=0) and takes id 100008; P2 uses it with direction NAN and takes
        // id 100009, the value set as parent below.
        shell.run("insert mscon_category number=C3 name=Old entity=mscon_contract enable=0 status=C",
                "insert mscon_type number=P2 name=Free category=100008 paydirect=NAN performtype=100003 status=C");
        String out = shell.run("open mscon_type", "set parent 100009", "show");
        // No "category =" line at all means the disabled category was not copied, while direction
        // NAN and the perform type were, and the direction did not clear the perform type.
        assertFalse(out.contains("category ="), out);
        assertTrue(out.contains("paydirect = NAN") && out.contains("performtype = [100003] PT1 Outgoing"), out);
        // Setting the parent back to null must not clear the perform type that came with it.
        out = shell.run("open mscon_type", "set parent 100009", "set parent null", "show");
        assertTrue(out.contains("performtype = [100003] PT1 Outgoing"), out);
    }

    @Test
    void thePayDirectionLoadsTheCombosWritesTheDefaultsAndClearsDependents() {
        // With PAY and PT1 chosen, turning on isautoshut and ispaidend must fill closerefdate,
        // endrefdate and forwardays with defaults and load the combo items that the output prints.
        String out = shell.run("open mscon_type", "set category 100001", "set paydirect PAY", "set performtype 100003",
                "set isautoshut true", "show closerefdate", "set ispaidend true", "show endrefdate", "show forwardays");
        assertTrue(out.contains("[show] closerefdate = biztimeend"), out);
        assertTrue(out.contains("biztimeend=biztimeend") && out.contains("biztimebegin=biztimebegin"), out);
        assertTrue(out.contains("[show] endrefdate = performdate") && out.contains("items: performdate=performdate"), out);
        assertTrue(out.contains("[show] forwardays = 7"), out);
        // Turning the flags off again must empty endrefdate and reset forwardays to 0.
        out = shell.run("set ispaidend false", "show endrefdate", "show forwardays", "set isautoshut false", "show closerefdate");
        assertTrue(out.contains("[show] endrefdate = \n") || out.contains("[show] endrefdate = " + System.lineSeparator()), out);
        assertTrue(out.contains("[show] forwardays = 0"), out);
        // isautoshut is switched on before each direction change so that each change has something
        // to clear. REC must empty performtype, and NAN must drop the close and end settings from
        // the shown form and hide performtype.
        out = shell.run("set isautoshut true", "set paydirect REC", "show performtype", "set isautoshut true", "set paydirect NAN", "show");
        assertTrue(out.contains("[show] performtype = \n") || out.contains("[show] performtype = " + System.lineSeparator()), out);
        assertFalse(out.contains("closerefdate =") || out.contains("isautoshut =") || out.contains("endrefdate ="), out);
        assertTrue(out.contains("performtype =  (hidden)"), out);
    }

    @Test
    void theSelectionListsAreFiltered() {
        // a type made on the form is a leaf of the tree
        shell.run("open mscon_type", "set number R1", "set name ChangePay", "set category 100002", "set paydirect PAY",
                "op save", "op submit", "op audit", "close",
                "insert mscon_type number=R2 name=ChangeRec category=100002 paydirect=REC isleaf=true status=C",
                "insert mscon_type number=R3 name=Plain category=100001 paydirect=PAY isleaf=true status=C");
        // With no category chosen, the related type list is empty, and opening the perform type
        // list without a direction shows a tip and cancels the list.
        String out = shell.run("open mscon_type", "f7 relconttype", "f7 performtype");
        assertTrue(out.contains("[f7] relconttype (mscon_type): 0 rows"), out);
        assertTrue(out.contains("[tip] 请先选择收付方向。") && out.contains("[f7] performtype: cancelled"), out);
        // With C1 and PAY chosen, relconttype offers only R1, the PAY type on C2; R2 has the other
        // direction and R3 is on C1. The category list offers only C1. Picking V1 on row 0 fills
        // showname with its name, and the variable list on row 1 then offers only V2.
        out = shell.run("set category 100001", "set paydirect PAY", "f7 relconttype", "f7 performtype", "f7 category",
                "addrow dynamicentryentity", "addrow dynamicentryentity", "set varnumber 100005 0", "show showname 0", "f7 varnumber 1");
        assertTrue(out.contains("[f7] relconttype (mscon_type): 1 rows") && out.contains("R1 ChangePay"), out);
        assertTrue(out.contains("[f7] performtype (mscon_performtype): 1 rows") && out.contains("PT1 Outgoing"), out);
        assertTrue(out.contains("[f7] category (mscon_category): 1 rows") && out.contains("C1 Contract"), out);
        assertTrue(out.contains("[show] showname 0 = Budget"), out);
        assertTrue(out.contains("[f7] varnumber (mscon_vardata): 1 rows") && out.contains("V2 Site"), out);
    }

    @Test
    void saveAndSubmitCheckTheElementsTheMetadataAndTheCloseDate() {
        // Row 1 takes V3 (100007), whose field kind is CON_E, so save is stopped with a tip and no
        // operation line is printed.
        String out = shell.run("open mscon_type", "set number T1", "set name Sales", "set category 100001", "set paydirect PAY",
                "addrow dynamicentryentity", "addrow dynamicentryentity", "set varnumber 100005 0", "set varnumber 100007 1",
                "op save");
        assertTrue(out.contains("[tip] 自定义字段分录第2行，只允许选择字段类型为“自定义字段”的合同要素。") && !out.contains("[operation]"), out);
        // The org row index is read from the shown tree rather than fixed, because the tree is
        // built from the category's metadata.
        String org = row(shell.run("show"), "itemkey=org,");
        // The metadata lists org as mustinput=true, so clearing the flag conflicts with it and
        // save fails.
        out = shell.run("set varnumber 100006 1", "set mustinput false " + org, "op save");
        assertTrue(out.contains("save failed") && out.contains("treeentryentity“org”字段必录性与元数据设置冲突，请修改。"), out);
        // With autoshut on and no close reference date, save fails for the missing date.
        out = shell.run("set mustinput true " + org, "set isautoshut true", "set closerefdate null", "op save");
        assertTrue(out.contains("save failed") && out.contains("请选择关闭参照日期。"), out);
        // Save now passes, but submit adds a check that save skips: the custom field row must name
        // the entry it belongs to.
        out = shell.run("set closerefdate biztimeend", "op save", "op submit");
        assertTrue(out.contains("save succeeded") && out.contains("自定义字段分录第2行，请选择“所属分录”。"), out);
        // Once belongentry is set, submit and update succeed, the edited display name survives the
        // update, and the stored type has status B.
        out = shell.run("set belongentry mscon_contract 1", "set displayname \"Signing org\" " + org, "op submit", "op update",
                "show displayname " + org, "query mscon_type number=T1");
        assertTrue(out.contains("submit succeeded") && out.contains("update succeeded"), out);
        assertTrue(out.contains("[show] displayname " + org + " = Signing org") && out.contains("status=B"), out);
    }

    @Test
    void anUpdateKeepsTheSettingsOfAFieldWhoseContainerHasNoStoredRow() {
        String out = shell.run("open mscon_type", "set number T1", "set name Sales", "set category 100001", "set paydirect PAY", "show");
        // Reads one shown tree to find both the performamount field and its container row,
        // performentry.
        String amount = row(out, "itemkey=performamount,");
        // Deleting the container row leaves performamount with no stored parent row; after save
        // and update, its required flag and display name must still be kept.
        out = shell.run("set mustinput true " + amount, "set displayname Paid " + amount,
                "delrow treeentryentity " + row(out, "itemkey=performentry,"), "op save", "op update", "show");
        assertTrue(out.contains("itemkey=performamount, itemname=performamount, displayname=Paid, itemtype=ENTRYFIELDAP, mustinput=true"), out);
    }

    @Test
    void aReferencedTypeHasItsKeyFieldsLocked() {
        // T1 and T2 are saved and closed through the form; only T1 is referenced below.
        shell.run("open mscon_type", "set number T1", "set name Sales", "set category 100001", "set paydirect PAY", "op save", "close",
                "open mscon_type", "set number T2", "set name Free", "op save", "close");
        String used = id(shell.run("query mscon_type number=T1"));
        String free = id(shell.run("query mscon_type number=T2"));
        // A contract pointing at T1 makes T1 referenced, which must lock its direction, category,
        // parent and registerbyrow.
        shell.run("insert mscon_contract billno=K1 conttype=" + used);
        String out = shell.run("open mscon_type " + used, "show paydirect", "show category", "show parent", "show registerbyrow");
        assertTrue(out.contains("paydirect = PAY (disabled)") && out.contains("category = [100001] C1 Contract (disabled)")
                && out.contains("parent =  (disabled)") && out.contains("registerbyrow = false (disabled)"), out);
        // T2 has no contract, so it stays editable even after a submit and unsubmit.
        out = shell.run("open mscon_type " + free, "op submit", "op unsubmit", "show paydirect");
        assertTrue(out.contains("unsubmit succeeded") && !out.contains("(disabled)"), out);
    }

    @Test
    void submitRefusesMoreThan500ElementsOr20Components() {
        // 501 dynamic rows and 21 components each exceed the limits of 500 and 20 by one, and
        // submit reports both errors in one pass.
        shell.run("open mscon_type", "set number T1", "set name Sales");
        for (int i = 0; i < 501; i++) {
            shell.run("addrow dynamicentryentity");
        }
        for (int i = 0; i < 21; i++) {
            shell.run("addrow componententry");
        }
        String out = shell.run("op submit");
        assertTrue(out.contains("submit failed") && out.contains("动态字段不允许超过500个。") && out.contains("合同组件不允许超过20个。"), out);
        // Removing one row of each brings both counts to exactly the limits, which submit accepts,
        // so both limits are inclusive.
        out = shell.run("delrow dynamicentryentity 0", "delrow componententry 0", "op submit");
        assertTrue(out.contains("submit succeeded"), out);
    }
}
