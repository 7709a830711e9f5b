/*
 * Checks that a contract's org scope may not list the same org twice. The message gives 1-based
 * row numbers, and a row with changetype C is left out of the check.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractOrgScopeRepeatValidatorTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void anOrgAppearsOnceInTheScopeUnlessARowIsCancelled() {
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_org number=O2 name=Org2", "open mscon_contract", "set billno HT-001",
                "addrow orgscopeentry", "set apporg 100001 0", "addrow orgscopeentry", "set apporg 100002 1", "addrow orgscopeentry",
                "set apporg 100001 2");
        String out = shell.run("op save");
        assertTrue(out.contains("save failed") && out.contains("orgscopeentry第1行与第3行apporg重复，请修改。"), out);
        assertTrue(shell.run("set changetype C 2", "op save").contains("save succeeded"));
    }
}
