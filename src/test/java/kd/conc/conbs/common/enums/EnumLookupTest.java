/*
 * Pins down how the enum lookups match. Codes match exactly and case-sensitively, with null on a
 * miss; some lookups fall back to a default for unknown or null codes. Also covered are a
 * type-sensitive rate check, lookups by field key, and matching a status record by its id.
 */
package kd.conc.conbs.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

class EnumLookupTest {

    @Test
    void codesMatchExactlyAndMissesGiveNull() {
        // B1 and B have separate names, so lookup is not by prefix, and lowercase b finds nothing.
        assertEquals("更正中", ChangeStatusEnum.getName("B1"));
        assertEquals("变更中", ChangeStatusEnum.getName("B"));
        assertNull(ChangeStatusEnum.getName("b"));
        assertTrue(ChangeTypeEnum.isCancel("C"));
        assertFalse(ChangeTypeEnum.isUpdate(null));
    }

    @Test
    void lookupsWithAFallbackNeverGiveNull() {
        assertSame(VariableFiledTypeEnum.BASE_DATA, VariableFiledTypeEnum.valuesOf("BASEDATA"));
        // A null code gives TEXT, not null.
        assertSame(VariableFiledTypeEnum.TEXT, VariableFiledTypeEnum.valuesOf(null));
    }

    @Test
    void indirectRateIsOnlyTheTextOne() {
        assertTrue(ExchangeTypeEnum.isIndirectRate("1"));
        // Only the string "1" counts; the Integer 1 is not accepted.
        assertFalse(ExchangeTypeEnum.isIndirectRate(1));
    }

    @Test
    void mainPartsAreFoundByTheirFieldKeys() {
        // A part is found by a field key such as pbtype or by its own name C; an unknown key gives
        // null.
        assertSame(MainPartEnum.B, MainPartEnum.get("pbtype"));
        assertSame(MainPartEnum.C, MainPartEnum.get("C"));
        assertNull(MainPartEnum.get("a"));
    }

    @Test
    void contractStatusMatchesByRecordId() {
        DynamicObject status = new DynamicObject(EntityMetadataCache.getDataEntityType("mscon_contstatus"));
        status.set("id", ContractStatus.CANCELLED.getId());
        // A record whose id equals CANCELLED's matches when that constant is among the candidates.
        // A null record matches even with no candidates, while a real record with no candidates
        // never does.
        assertTrue(ContractStatus.match(status, ContractStatus.values()));
        assertTrue(ContractStatus.match(null));
        assertFalse(ContractStatus.match(status));
    }
}
