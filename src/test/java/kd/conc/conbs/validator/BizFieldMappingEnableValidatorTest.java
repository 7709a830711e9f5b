/*
 * Checks that only one enabled mapping per document entity may exist. A second enabled mapping for
 * the same entity fails on save and on enable. A disabled one saves, and enabling works once its
 * entity differs.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class BizFieldMappingEnableValidatorTest {
    private static final String TWICE = "相同“单据实体”，只允许存在一条“可用”状态的数据。";
    private final ShellScript shell = new ShellScript();

    @Test
    void aSecondEnabledMappingForOneEntityIsRefusedOnSaveAndEnable() {
        String first = shell.run("open mscon_bizmapping", "set number M1", "set name First", "set entity mscon_contract",
                "op save", "op save", "close");
        assertTrue(!first.contains(TWICE) && first.contains("save succeeded"), first);
        shell.run("open mscon_bizmapping", "set number M2", "set name Second", "set entity mscon_contract");
        assertTrue(shell.run("op save").contains(TWICE));
        // The second mapping starts enabled, which is why its first save failed. Disabling it lets
        // the save through.
        String disabled = shell.run("set enable false", "op save");
        assertTrue(disabled.contains("save succeeded"), disabled);
        assertTrue(shell.run("op enable").contains(TWICE));
        // Switching to another entity removes the clash with M1, so enable succeeds.
        String other = shell.run("set entity mscon_vardata", "op enable");
        assertTrue(other.contains("enable succeeded"), other);
    }
}
