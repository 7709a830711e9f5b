/*
 * Checks the element-view button on the contract-type list: an audited, enabled type with a
 * non-change-order category opens mscon_vardataview with its id, a refused single pick shows the
 * tip, and a multi-row pick opens the view without a type.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class ContractTypeListPluginTest {
    private static final String TIP = "[tip] 请选择可用且已审核且合同种类不为“变更单”的合同类型。";
    private final ShellScript shell = new ShellScript();

    @BeforeEach
    void types() {
        // The shell numbers records from 100001 in insert order, so the groups are 100001 to
        // 100003, C1 and C2 are 100004 and 100005, and T1 to T5 are 100006 to 100010.
        shell.run("insert mscon_contcategorygrp number=S name=Sales longnumber=02",
                "insert mscon_contcategorygrp number=G name=Goods longnumber=01.G",
                "insert mscon_contcategorygrp number=P name=Purchase longnumber=01",
                "insert mscon_category number=C1 name=Contract entity=mscon_contract",
                "insert mscon_category number=C2 name=Change entity=mscon_xcontract",
                "insert mscon_type number=T1 name=Audited status=C category=100004",
                "insert mscon_type number=T2 name=Draft status=A category=100004",
                "insert mscon_type number=T3 name=Disabled status=C enable=false category=100004",
                "insert mscon_type number=T4 name=ChangeOrder status=C category=100005",
                "insert mscon_type number=T5 name=NoCategory status=C");
    }

    @Test
    void elementViewOfAnAuditedTypeOpensWithTheTypeAndOrgs() {
        String out = shell.run("list mscon_type", "click billlistap 100006", "click tblshowvarview")
                .replace(System.lineSeparator(), "\n");
        // The tree lists groups by longnumber, not by insert order: P (01), then G (01.G), then S
        // (02).
        assertTrue(out.contains("[tree] mscon_contcategorygrp: 3 nodes\n  [100003] P Purchase\n  [100002] G Goods\n"
                + "  [100001] S Sales\n"), out);
        assertTrue(out.contains("[form] mscon_vardataview opened from mscon_type\n[params] {contractTypeId=100006, orgIds=[]}"), out);
    }

    @Test
    void aDraftDisabledChangeOrderOrUncategorisedTypeIsRefused() {
        shell.run("list mscon_type");
        for (String pk : new String[] {"100007", "100008", "100009", "100010"}) {
            // Clicking the row a second time keeps it from staying selected into the next pass,
            // where two selected rows would open the view without any tip.
            String out = shell.run("click billlistap " + pk, "click tblshowvarview", "click billlistap " + pk);
            assertTrue(out.contains(TIP) && !out.contains("mscon_vardataview"), out);
        }
    }

    @Test
    void noSelectionDoesNothingAndSeveralRowsOpenTheViewWithoutAType() {
        shell.run("list mscon_type");
        // With nothing selected the shell prints only the echoed command, so the button must
        // produce no output at all.
        assertEquals("> click tblshowvarview", shell.run("click tblshowvarview").trim());
        String out = shell.run("click billlistap 100007", "click billlistap 100009", "click tblshowvarview");
        assertTrue(out.contains("[params] {orgIds=[]}") && !out.contains("[tip]"), out);
    }
}
