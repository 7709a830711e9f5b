/*
 * Checks the contract-category form's entity picker and the rule that the entity field becomes
 * read-only once a contract type refers to the saved category.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractCategoryPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void entityOffersOnlyNonTemplateDescendantsOfTheContractTemplate() {
        String out = shell.run("open mscon_category", "f7 entity");
        assertTrue(out.contains("[mscon_contract]"), out);
        // Template entities, including an office variant, are left out along with unrelated
        // entities such as the element data.
        assertFalse(out.contains("[mscon_entitytpl]"), out);
        assertFalse(out.contains("[mscon_entitytpl_office]"), out);
        assertFalse(out.contains("[mscon_vardata]"), out);
    }

    @Test
    void entityIsLockedOnlyOnceAnotherRecordReferencesTheCategory() {
        shell.run("open mscon_category", "set number C1", "set name Cat1", "set entity mscon_contract", "op save", "close");
        assertFalse(shell.run("open mscon_category 100001", "show entity").contains("(disabled)"));
        // The fresh shell gives the saved category id 100001, so the inserted type points at it
        // and the reopened form must disable entity.
        shell.run("close", "insert mscon_type number=T1 name=Type1 category=100001");
        assertTrue(shell.run("open mscon_category 100001", "show entity").contains("entity = [mscon_contract] mscon_contract 合同 (disabled)"));
    }
}
