/*
 * Checks two must-input rules. A contract's conttype must be set and must belong to a category
 * whose entity is the contract's own. A pay plan must fill the fields that its contract type marks
 * as required in treeentryentity.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class MustInputValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void aContractNeedsATypeOfItsOwnEntity() {
        // Type 100005 (T2) is in category C2, whose entity is mscon_performplanin, so it is
        // refused for a contract. Type 100004 (T1) is in C1, whose entity is mscon_contract.
        shell.run("insert bos_org number=O1 name=Org1", "insert mscon_category number=C1 name=Contract entity=mscon_contract",
                "insert mscon_category number=C2 name=Income entity=mscon_performplanin", "insert mscon_type number=T1 name=Purchase category=100002",
                "insert mscon_type number=T2 name=Other category=100003", "open mscon_contract", "set billno HT-001",
                "set patype bos_org", "set parta 100001");
        assertTrue(shell.run("op submit").contains("请选择conttype。"));
        String out = shell.run("set conttype 100005", "op submit");
        assertTrue(out.contains("请选择适用于当前合同实体的“conttype”。"), out);
        assertTrue(shell.run("set conttype 100004", "op submit").contains("submit succeeded"));
    }

    @Test
    void aPerformPlanNeedsTheFieldsItsContractTypeRequires() {
        // Row 0 marks biztimeend required, with the name End date. Row 1 names biztimebegin but
        // leaves mustinput unset, so Start must not be asked for.
        shell.run("insert mscon_performtype number=PT1 name=PayPlan performentity=mscon_performplanout",
                "insert mscon_type number=T1 name=Purchase performtype=100001", "open mscon_type 100002", "addrow treeentryentity",
                "set itemkey biztimeend 0", "set mustinput true 0", "set displayname \"End date\" 0", "addrow treeentryentity",
                "set itemkey biztimebegin 1", "set displayname Start 1", "op save", "open mscon_performplanout", "set billno PP-001",
                "set conttype 100002");
        String out = shell.run("op save");
        assertTrue(out.contains("save failed") && out.contains("请填写“End date”") && !out.contains("Start"), out);
        out = shell.run("set biztimeend 2025-12-31", "op save");
        assertFalse(out.contains("请填写"), out);
    }
}
