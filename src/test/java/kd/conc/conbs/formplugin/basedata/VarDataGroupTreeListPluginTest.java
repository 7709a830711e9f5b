/*
 * Checks that the group tree on the mscon_vardata list orders groups by createtime ascending, not
 * by insertion order or number. The groups are inserted as G2, G1, G3 and so get ids 100001,
 * 100002, 100003. The expected tree is G1 (ten minutes ago), then G2 (one minute ago), then G3
 * (now).
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class VarDataGroupTreeListPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theGroupTreeListsTheOldestGroupFirst() {
        shell.run("insert mscon_vardatagroup number=G2 name=Later createtime=now-1m",
                "insert mscon_vardatagroup number=G1 name=Earliest createtime=now-10m",
                "insert mscon_vardatagroup number=G3 name=Latest createtime=now");
        // Platform line separators are turned into \n so the expected block can be written with
        // \n.
        String out = shell.run("list mscon_vardata").replace(System.lineSeparator(), "\n");
        assertTrue(out.contains("[tree] mscon_vardatagroup: 3 nodes\n  [100002] G1 Earliest\n  [100001] G2 Later\n"
                + "  [100003] G3 Latest\n"), out);
    }
}
