/*
 * Checks that a contract type's control tree, saved on the type form, hides, requires or renames
 * contract fields when that type is chosen on a contract. Picking another type applies that type's
 * own tree and undoes the earlier settings. The type picker also refuses to open until an org is
 * set.
 */
package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ConTypeViewControlPluginTest {
    private final ShellScript shell = new ShellScript();

    @BeforeEach
    void types() {
        // Ids follow insert order: the category is 100003, so T1 and T2 (100004, 100005) belong to
        // it, and T3, with no category, does not appear in the picker below.
        shell.run("insert bos_org number=O1 name=HeadOrg", "insert bos_user number=U1 name=Alice",
                "insert mscon_category number=C1 name=Contract entity=mscon_contract",
                "insert mscon_type number=T1 name=ServiceType status=C enable=true category=100003",
                "insert mscon_type number=T2 name=GoodsType status=C enable=true category=100003",
                "insert mscon_type number=T3 name=OtherKind status=C enable=true");
        // each row: key, hidden, must input, display name
        tree("100004", new String[] {"biztimeend", "true", "false", ""}, new String[] {"relatedcont", "false", "true", "Framework"},
                new String[] {"project", "false", "false", ""});
        tree("100005", new String[] {"biztimeend", "false", "false", ""}, new String[] {"relatedcont", "false", "false", ""},
                new String[] {"project", "true", "false", ""});
    }

    /** The type's control tree as its form keeps it: a root node for the bill, then one node per field. */
    private void tree(String typeId, String[]... nodes) {
        // Row 0 is the root node, keyed by the bill entity, with parent 0. Every field node added
        // below points at it through itempid root.
        List<String> commands = new ArrayList<>(List.of("open mscon_type " + typeId, "addrow treeentryentity", "set itemid root 0",
                "set itempid 0 0", "set itemkey mscon_contract 0"));
        for (int i = 0; i < nodes.length; i++) {
            int row = i + 1;
            // Node i lands in row i + 1 with item id f followed by that row. The display name is
            // quoted so it stays one argument of the set command.
            commands.addAll(List.of("addrow treeentryentity", "set itemid f" + row + " " + row, "set itempid root " + row,
                    "set itemkey " + nodes[i][0] + " " + row, "set hidden " + nodes[i][1] + " " + row,
                    "set mustinput " + nodes[i][2] + " " + row, "set displayname \"" + nodes[i][3] + "\" " + row));
        }
        // The tree is saved before the type form closes, so the contract form opened later sees
        // it.
        commands.addAll(List.of("op save", "close"));
        shell.run(commands.toArray(new String[0]));
    }

    @Test
    void theTypeHidesRequiresAndRenamesAndTheNextTypeUndoesIt() {
        String out = shell.run("open mscon_contract", "f7 conttype", "set conttype 100004", "show biztimeend", "show relatedcont",
                "show project").replace(System.lineSeparator(), "\n");
        assertTrue(out.contains("[f7] conttype (mscon_type): 2 rows\n  [100004] T1 ServiceType\n  [100005] T2 GoodsType\n"), out);
        assertTrue(out.contains("[show] biztimeend =  (hidden)\n"), out);
        assertTrue(out.contains("[show] relatedcont =  (required) (caption Framework)\n"), out);
        assertTrue(out.contains("[show] project = \n"), out);
        out = shell.run("set conttype 100005", "show biztimeend", "show relatedcont", "show project")
                .replace(System.lineSeparator(), "\n");
        // After switching to T2, relatedcont loses its required mark and its caption falls back to
        // its key, while project becomes hidden as T2's tree says.
        assertTrue(out.contains("[show] biztimeend = \n") && out.contains("[show] relatedcont =  (caption relatedcont)\n")
                && out.contains("[show] project =  (hidden)\n"), out);
    }

    @Test
    void withoutAnOrgTheTypeListDoesNotOpen() {
        String out = shell.run("open mscon_contract", "set org null", "f7 conttype");
        // With org cleared, the picker shows a tip naming org and is cancelled.
        assertTrue(out.contains("[tip] 请先选择org。") && out.contains("[f7] conttype: cancelled"), out);
    }
}
