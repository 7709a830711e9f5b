/*
 * Checks the component-definition form: which entities its componententity picker offers, and how
 * picking one fills the number and name only when they are still blank.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ComponentDefineEditTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void componentEntityOffersOnlyNonTemplateDescendantsOfTheComponentTemplate() {
        String out = shell.run("open mscon_componentdefine", "f7 componententity");
        assertTrue(out.contains("componententity (bos_entityobject): 2 rows"), out);
        assertTrue(out.contains("[mscon_componentdemo]"), out);
        // Two rows with the demo entity present and the template and contract entities absent
        // shows the picker filters on both ancestry and template status.
        assertFalse(out.contains("[mscon_componenttpl]") || out.contains("[mscon_contract]"), out);
    }

    @Test
    void numberAndNameComeFromTheEntityOnlyWhereBlank() {
        // Clearing the entity afterwards leaves the number and name that were filled in, so the
        // fill only runs one way.
        String out = shell.run("open mscon_componentdefine", "set componententity mscon_componentdemo", "set componententity null", "show");
        assertTrue(out.contains("number = mscon_componentdemo") && out.contains("name = 示例构件"), out);
        out = shell.run("close", "open mscon_componentdefine", "set number C1", "set name Mine",
                "set componententity mscon_componentdemo", "show");
        assertTrue(out.contains("number = C1") && out.contains("name = Mine"), out);
    }
}
