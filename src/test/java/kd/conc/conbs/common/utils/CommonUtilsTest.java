/*
 * Sets out what CommonUtils treats as empty and when a field change counts as real. isRealChanged
 * is checked with ChangeData and with old/new pairs: decimals compare by value and parse text,
 * other values change only within the old value's type, records compare by id, and locale text by
 * its current value.
 */
package kd.conc.conbs.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;

class CommonUtilsTest {

    @Test
    void onlyEmptyValuesCountAsNull() {
        // Empty strings, sets, Object arrays and maps count as null. A blank string, an empty
        // StringBuilder and an empty int[] do not.
        assertTrue(CommonUtils.isNull(""));
        assertTrue(CommonUtils.isNull(new HashSet<>()));
        assertTrue(CommonUtils.isNull(new Object[0]));
        assertTrue(CommonUtils.isNull(Collections.emptyMap()));
        assertFalse(CommonUtils.isNull(" "));
        assertFalse(CommonUtils.isNull(new StringBuilder()));
        assertFalse(CommonUtils.isNull(new int[0]));
    }

    @Test
    void decimalsCompareByValueAndTextIsReadAsANumber() {
        // 0.0 against 0 is no change. Text "2" is parsed and differs from 1, but the Integer 2
        // counts as unchanged. Unparseable text throws NumberFormatException instead of counting
        // as a change.
        assertFalse(CommonUtils.isRealChanged(new ChangeData(0, null, new BigDecimal("0.0"), BigDecimal.ZERO)));
        assertTrue(CommonUtils.isRealChanged(new BigDecimal("1"), "2"));
        assertFalse(CommonUtils.isRealChanged(new BigDecimal("1"), 2));
        assertThrows(NumberFormatException.class, () -> CommonUtils.isRealChanged(BigDecimal.ONE, "x"));
    }

    @Test
    void otherValuesCompareOnlyWithinTheOldValuesType() {
        // A null ChangeData is no change, and null old against a value is a change. Integer 1
        // against Long 2 counts as unchanged because the types differ, while two different strings
        // are a change.
        assertFalse(CommonUtils.isRealChanged((ChangeData) null));
        assertTrue(CommonUtils.isRealChanged(null, "a"));
        assertFalse(CommonUtils.isRealChanged(1, 2L));
        assertTrue(CommonUtils.isRealChanged("a", "b"));
    }

    @Test
    void recordsCompareByIdAndLocaleTextByCurrentValue() {
        DynamicObject first = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        first.set("id", 1L);
        first.set("name", "a");
        DynamicObject sameId = new DynamicObject(first.getDynamicObjectType());
        sameId.set("id", 1L);
        sameId.set("name", "b");
        DynamicObject otherId = new DynamicObject(first.getDynamicObjectType());
        otherId.set("id", 2L);
        // Records with the same id are unchanged whatever their names; different ids are a change.
        assertFalse(CommonUtils.isRealChanged(first, sameId));
        assertTrue(CommonUtils.isRealChanged(first, otherId));
        // Equal locale texts are unchanged, yet two empty locale values count as changed.
        assertFalse(CommonUtils.isRealChanged(new OrmLocaleValue("a"), new OrmLocaleValue("a")));
        assertTrue(CommonUtils.isRealChanged(new OrmLocaleValue(), new OrmLocaleValue()));
    }
}
