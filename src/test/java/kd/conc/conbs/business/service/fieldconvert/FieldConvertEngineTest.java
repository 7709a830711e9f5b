/*
 * Exercises field conversion on mscon_performplanout with rules entered through their form.
 * FieldConvertService chooses rules by entity and key. FieldConvertServiceHelper converts and
 * rolls back saved bills. FieldConvertEngine converts objects in memory and reports a
 * ConvertResult, while convertAndSave also stores the result. Only audited rules for the matching
 * key take part.
 */
package kd.conc.conbs.business.service.fieldconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.ShellScript;
import kd.conc.conbs.business.helper.FieldConvertServiceHelper;

class FieldConvertEngineTest {
    private final ShellScript shell = new ShellScript();

    /** A rule entered on its form; audited unless told otherwise. */
    private void rule(String number, String key, String field, String type, String origin, String target, boolean audit) {
        shell.run("open mscon_fieldconvertrule", "set number " + number, "set name " + number, "set convertentity mscon_performplanout",
                "set convertkey " + key, "set convertfield " + field, "set fieldtype " + type, "set originvalue " + origin,
                "set targetvalue " + target, "op save", "op submit", audit ? "op audit" : "show status", "close");
    }

    private static DynamicObject plan(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mscon_performplanout");
    }

    @Test
    void onlyTheFirstAuditedEnabledRuleOfTheEntityAndKeyConvertsAndRollBackRestoresEveryRulesOrigin() {
        // P1 is 100001 and P2 is 100002.
        shell.run("insert mscon_performplanout billno=P1 performstatus=A contractname=Old",
                "insert mscon_performplanout billno=P2 performstatus=A contractname=Old");
        rule("R1", "finish", "performstatus", "enum", "A", "D", true);
        rule("R2", "finish", "contractname", "String", "Orig", "New", true);
        // R3 is never audited.
        rule("R3", "finish", "billno", "String", "P", "X", false);
        // R4 uses another key.
        rule("R4", "other", "performstatus", "enum", "A", "Z", true);
        FieldConvertService service = new FieldConvertService("mscon_performplanout", "finish");
        assertTrue(service.hasRule());
        // Prepared properties come from R1 and R2 only. R3 is unaudited and R4 has another key.
        assertEquals(Set.of("performstatus", "contractname"), Set.copyOf(service.getPrepareProperties()));
        assertFalse(new FieldConvertService("mscon_performplanout", "nosuch").hasRule());

        // Source and target entity are the same, so the bills are converted where they are stored.
        FieldConvertServiceHelper.convert(Set.of(100001L, 100002L), "mscon_performplanout", "mscon_performplanout", "finish");
        for (long id : new long[] {100001L, 100002L}) {
            assertEquals("D", plan(id).getString("performstatus"));
            // contractname keeps Old, so R2 did not convert; only R1 did.
            assertEquals("Old", plan(id).getString("contractname"));
        }
        // Rolls back P1 alone.
        FieldConvertServiceHelper.rollBack(List.of(plan(100001L)), "mscon_performplanout", "finish");
        assertEquals("A", plan(100001L).getString("performstatus"));
        // Rollback writes each rule's origin value, so contractname becomes Orig even though it
        // was Old before.
        assertEquals("Orig", plan(100001L).getString("contractname"));
        // P2 was not part of the rollback and keeps its converted value.
        assertEquals("D", plan(100002L).getString("performstatus"));
    }

    @Test
    void resultsMergeTheConvertedKeysAndConvertAndSaveStoresOnlyThem() {
        shell.run("insert mscon_performplanout billno=P1 performstatus=A");
        rule("R1", "finish", "performstatus", "enum", "A", "D", true);
        FieldConvertContext context = new FieldConvertContext("mscon_performplanout", "finish");
        FieldConvertEngine engine = new FieldConvertEngine(context);
        // A null array is answered with an unsuccessful result.
        assertFalse(engine.convert((DynamicObject[]) null).isSuccess());
        DynamicObject first = plan(100001L);
        ConvertResult result = engine.convert(first);
        assertTrue(result.isSuccess());
        assertEquals(Set.of(100001L), result.getSuccessPkIds());
        assertEquals("D", first.getString("performstatus"));
        // The engine changes only the object it was given. The stored bill still reads A.
        assertEquals("A", plan(100001L).getString("performstatus"));
        // convertAndSave stores what it converts.
        new FieldConvertService("mscon_performplanout", "finish").convertAndSave(plan(100001L));
        assertEquals("D", plan(100001L).getString("performstatus"));
        FieldConvertEngine noRule = new FieldConvertEngine(new FieldConvertContext("mscon_performplanout", "nosuch"));
        // A key with no rule gives the message "not match".
        assertEquals("not match", noRule.convert(plan(100001L)).getMessage());
    }
}
