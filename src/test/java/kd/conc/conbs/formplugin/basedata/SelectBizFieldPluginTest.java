/*
 * Drives the field-picker dialog mscon_selectbizfield through a ShellScript session, handing it
 * the field tree of mscon_counterpart built from entity metadata. Each test clicks tree nodes,
 * searches or confirms, then checks the shell's transcript for the "[return]" line that btnok
 * produces, or for search tips and control state. JUnit creates a new test instance for every test
 * method, so each test gets a fresh shell.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.conc.conbs.ShellScript;

class SelectBizFieldPluginTest {
    private final ShellScript shell = new ShellScript();

    /** The opener's parameter: the field tree of a bill, as JSON (single-quoted, as the shell takes it). */
    private static String tree(String entity) {
        // The tree builder gets null as its second argument. The result is serialized with single
        // quotes so it can sit inside the double-quoted "treeNodes=..." shell argument without
        // breaking it.
        return "\"treeNodes=" + JSON.toJSONString(FormTreeBuilder.buildDynamicPropertyTree(
                EntityMetadataCache.getDataEntityType(entity), null), SerializerFeature.UseSingleQuotes) + "\"";
    }

    @Test
    void okReturnsTheClickedFieldWithItsFullText() {
        // With no selectParams, confirming a clicked leaf returns its full dotted path as both id
        // and text.
        String out = shell.run("open mscon_selectbizfield " + tree("mscon_counterpart"), "click tree entry_bank.isdefault_bank",
                "click btnok");
        assertTrue(out.contains("[return] [{\"id\":\"entry_bank.isdefault_bank\",\"text\":\"entry_bank.isdefault_bank\"}]"), out);
    }

    @Test
    void aBranchOrTheEmptyTreesRootIsNotReturned() {
        // The first pass confirms on the branch entry_bank. The second opens the dialog with no
        // tree, so node 0 is the bare root.
        String out = shell.run("open mscon_selectbizfield " + tree("mscon_counterpart"), "click tree entry_bank", "click btnok",
                "open mscon_selectbizfield", "click tree 0", "click btnok");
        // With limit -1, split keeps trailing empty pieces, so two empty returns give exactly
        // three pieces. A count of 3 therefore proves that both the branch and the root returned
        // an empty list.
        assertTrue(out.split("\\[return\\] \\[\\]", -1).length == 3, out);
    }

    @Test
    void enterStepsThroughTheMatchesThenSaysTheSearchIsComplete() {
        // Four searches for the same text step through its matches, and a final search looks for
        // text that matches nothing.
        String out = shell.run("open mscon_selectbizfield " + tree("mscon_counterpart"), "click search isdefault_",
                "click search isdefault_", "click search isdefault_", "click search isdefault_", "click search nosuch");
        // The completion tip must come directly before the echoed "> click search nosuch". That
        // places it on the fourth repeat of the search, after the matches have run out.
        assertTrue(out.contains("[tip] 已完成搜索。" + System.lineSeparator() + "> click search nosuch"), out);
        assertTrue(out.contains("[tip] 已完成搜索，没有找到搜索项。"), out);
        // Two searches move the selection to the second match, so btnok returns the linkman field
        // instead of the bank field.
        out = shell.run("open mscon_selectbizfield " + tree("mscon_counterpart"), "click search isdefault_",
                "click search isdefault_", "click btnok");
        assertTrue(out.contains("[return] [{\"id\":\"entry_linkman.isdefault_linkman\""), out);
    }

    @Test
    void multiSelectReturnsTheCheckedLeavesWithShortTextAndHidesTheFilter() {
        // selectParams turns on multi-select and short text, and pre-selects two nodes, one of
        // which is not in the tree.
        String out = shell.run("open mscon_selectbizfield " + tree("mscon_counterpart")
                + " \"selectParams={'multi':true,'displayFullText':false,'selectedNodes':['number','nosuch']}\"",
                "show filterap", "click tree entry_bank.isdefault_bank", "click tree entry_bank", "click btnok");
        // In multi-select mode the filter control shows an empty value and is both disabled and
        // hidden.
        assertTrue(out.contains("[show] filterap =  (disabled) (hidden)"), out);
        // The pre-selected number comes first, then the checked leaf. The unknown nosuch and the
        // branch entry_bank contribute nothing, and text is only the last path segment.
        assertTrue(out.contains("[return] [{\"id\":\"number\",\"text\":\"number\"},"
                + "{\"id\":\"entry_bank.isdefault_bank\",\"text\":\"isdefault_bank\"}]"), out);
    }
}
