/*
 * Walks InspectServiceHelper.createInspectTask through its stages: the argument check, then scheme
 * matching, then the licence. The checks stop before any record is written. InspectSchemaHelper is
 * checked along the way, both for matching a scheme by entity and bill and for spotting schemes
 * that hold an item of tool A.
 */
package kd.conc.conbs.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;
import kd.conc.conbs.common.pojo.Result;

class InspectServiceHelperTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void aTaskNeedsAMatchingSchemeAndThenStopsAtTheLicenceWithoutARecord() {
        shell.run("insert bos_org number=O1 name=Org1", "open mscon_contract", "set billname Purchase", "set org 100001", "op save");
        // A null entity fails the argument check before any scheme lookup.
        assertEquals("启动审查失败，审查服务入参异常。", InspectServiceHelper.createInspectTask("text", null, 1L, null).getMsg());
        assertEquals("启动审查失败，未匹配到审查方案。", InspectServiceHelper.createInspectTask("text", "mscon_contract", 100002L, null).getMsg());

        // P1 gets id 100003, S1 gets 100004 and S2 gets 100006. S2 belongs to another entity and
        // lists no items.
        shell.run("insert mscon_examineitems number=P1 name=Penalty tool=A",
                "insert mscon_aiexaminescheme number=S1 name=Review entity=mscon_contract status=C examineentry.examineitem=100003",
                "insert mscon_aiexaminescheme number=S2 name=Other entity=mscon_type status=C");
        // Only S1 is for mscon_contract, so it is the scheme matched for contract 100002.
        assertEquals(100004L, InspectSchemaHelper.match("mscon_contract", 100002L));
        // S1 lists P1, whose tool is A, so hasLLMItem is true. S2 lists nothing, so it is false.
        assertTrue(InspectSchemaHelper.hasLLMItem(100004L));
        assertFalse(InspectSchemaHelper.hasLLMItem(100006L));
        Result refused = InspectServiceHelper.createInspectTask("The seller pays a penalty.", "mscon_contract", 100002L, null);
        assertEquals("error", refused.getStatus());
        assertEquals("没有许可：user 0 group 2285061196805891072", refused.getMsg());
        // The licence refusal must leave no examine record.
        assertTrue(shell.run("query mscon_examinerecord").contains("0 rows"));
    }
}
