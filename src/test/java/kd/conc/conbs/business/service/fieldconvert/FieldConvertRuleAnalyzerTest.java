/*
 * Builds unsaved rule objects and checks how FieldConvertRuleAnalyzer reads them. Text values
 * become typed values according to the field type. Fields are split into head fields and entry
 * fields, grouped by entry. Base data fields gain an _id suffix, and a cascade row stands in for
 * the rule's own field when the names match.
 */
package kd.conc.conbs.business.service.fieldconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FieldConvertRuleAnalyzerTest {

    /**
     * cascade holds pairs of field name then type. An odd count would index past the end at
     * cascade[i + 1].
     */
    private static DynamicObject rule(String field, String type, String... cascade) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(FieldConvertConst.ENTITY_NAME);
        rule.set("convertfield", field);
        rule.set("fieldtype", type);
        for (int i = 0; i < cascade.length; i += 2) {
            DynamicObject row = rule.getDynamicObjectCollection("cascadefieldentry").addNew();
            row.set("cascadefield", cascade[i]);
            row.set("entryfieldtype", cascade[i + 1]);
        }
        return rule;
    }

    @Test
    void eachFieldTypeGivesItsKindOfValue() throws Exception {
        FieldConvertRuleAnalyzer analyzer = new FieldConvertRuleAnalyzer(rule("performstatus", "enum"));
        assertEquals("x", analyzer.getRealValue("String", "x"));
        assertEquals("B", analyzer.getRealValue("enum", "B"));
        // A DynamicObject value becomes a long id.
        assertEquals(1001L, analyzer.getRealValue("DynamicObject", "1001"));
        // A number keeps its scale, so 12.50 stays 12.50.
        assertEquals(new BigDecimal("12.50"), analyzer.getRealValue("number", "12.50"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 09:30:00"),
                analyzer.getRealValue("Date", "2026-12-01 09:30:00"));
        long now = System.currentTimeMillis();
        // now() gives the current time. The 5-second window allows for the time between the two
        // readings.
        assertTrue(Math.abs(((Date) analyzer.getRealValue("Date", "now()")).getTime() - now) < 5000);
        // A boolean type yields null instead of a value.
        assertNull(analyzer.getRealValue("boolean", "1"));
        // A date without a time of day does not parse and throws.
        KDBizException bad = assertThrows(KDBizException.class, () -> analyzer.getRealValue("Date", "2026-12-01"));
        assertEquals("日期字段解析失败：2026-12-01。", bad.getMessage());
    }

    @Test
    void headEntryAndBaseDataFieldsAreSplitAndACascadeRowReplacesTheHeadRow() {
        // The pairs are a base data head field, a number entry field, a base data entry field, a
        // name with two dots, and performstatus again as a String.
        DynamicObject rule = rule("performstatus", "enum", "performfinisher", "DynamicObject", "performentry.performrate", "number",
                "performentry.paynode", "DynamicObject", "a.b.c", "String", "performstatus", "String");
        FieldConvertRuleAnalyzer analyzer = new FieldConvertRuleAnalyzer(rule);
        // a.b.c shows up neither as a head field nor as an entry field. Base data fields are keyed
        // with _id.
        assertEquals(Set.of("performstatus", "performfinisher_id"), analyzer.getHeadFields().keySet());
        // The head entry for performstatus is the cascade row, not the rule itself.
        assertEquals("cascadefieldentry", analyzer.getHeadFields().get("performstatus").getDynamicObjectType().getName());
        assertEquals(Set.of("performentry"), analyzer.getEntryFields().keySet());
        assertEquals(Set.of("performrate", "paynode_id"), analyzer.getEntryFields().get("performentry").keySet());
        List<String> all = analyzer.getAllEntityFields();
        // Head and entry fields are flattened into one list, compared as sets because order is not
        // asserted.
        assertEquals(new TreeSet<>(List.of("performstatus", "performfinisher_id", "performrate", "paynode_id")), new TreeSet<>(all));
    }
}
