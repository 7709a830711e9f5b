package kd.conc.conbs.business.change.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.conc.conbs.business.change.pojo.LogEntryInfo;
import kd.conc.conbs.business.helper.AmendmentHelper;

/** The change and revise comparators on a contract: a head field, an entry row changed, added and removed. */
class BillComparatorTest {
    private static final LinkedHashSet<String> FIELDS = new LinkedHashSet<>(Arrays.asList("totalamount", "performamount"));
    private DynamicObject source;

    @BeforeEach
    void sourceContract() {
        source = bill(1L, "100");
        row(source, 11L, "60");
        row(source, 12L, "40");
    }

    private static DynamicObject bill(long id, String total) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("mscon_contract"));
        bill.set("id", id);
        bill.set("totalamount", new BigDecimal(total));
        return bill;
    }

    private static DynamicObject row(DynamicObject bill, long id, String amount) {
        DynamicObject row = bill.getDynamicObjectCollection("performentry").addNew();
        row.set("id", id);
        row.set("performamount", new BigDecimal(amount));
        return row;
    }

    private static DynamicObject amendmentRow(DynamicObject bill, long id, long srcId, String changeType, String amount) {
        DynamicObject row = row(bill, id, amount);
        row.set("amdperentrysrcid", srcId);
        row.set("perentrychangetype", changeType);
        return row;
    }

    /** The result as "key: rowid|parentid|entrykey|changetype|before|after", sorted by key. */
    private static Map<String, String> result(AbstractBillComparator comparator) {
        comparator.compareDiff();
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<String, LogEntryInfo> e : comparator.getResultMap().entrySet()) {
            LogEntryInfo log = e.getValue();
            result.put(e.getKey(), String.join("|", log.getRowid(), log.getParentid(), log.getEntryKey(), log.getChangetype(),
                    String.valueOf(log.getBeforeValue()), String.valueOf(log.getAfterValue())));
        }
        return result;
    }

    @Test
    @SuppressWarnings("unchecked")
    void changeComparatorPairsRowsBySourceIdAndChangeType() {
        DynamicObject amendment = bill(2L, "120");
        amendmentRow(amendment, 21L, 11L, "B", "70");
        amendmentRow(amendment, 22L, 12L, "C", "40");
        amendmentRow(amendment, 23L, 98L, "A", "5");
        Map<String, Map<String, String>> entryInfo = SerializationUtils.fromJsonString(AmendmentHelper.getBillEntryInfo(), Map.class);
        Map<String, String> result = result(new ChangeBillComparator(source, amendment, FIELDS, entryInfo));
        assertEquals("|0||B|100|120", result.get("totalamount"));
        assertEquals("11|1|performentry|B|60|70", result.get("11performamount"));
        assertEquals("12|1|performentry|C|40|null", result.get("12performamount"));
        assertEquals("98|1|performentry|A|null|5", result.get("98performamount"));
        assertEquals(4, result.size());

        DynamicObject unchanged = bill(3L, "100");
        amendmentRow(unchanged, 31L, 11L, "B", "60");
        assertEquals(0, result(new ChangeBillComparator(source, unchanged, FIELDS, entryInfo)).size());
    }

    @Test
    void reviseComparatorPairsRowsByTheirOwnIds() {
        DynamicObject revised = bill(1L, "90");
        row(revised, 11L, "50");
        row(revised, 99L, "5");
        Map<String, String> result = result(new ReviseBillComparator(source, revised, FIELDS));
        assertEquals("|0||B|100|90", result.get("totalamount"));
        assertEquals("11|1|performentry|B|60|50", result.get("11performamount"));
        assertEquals("12|1|performentry|C|40|null", result.get("12performamount"));
        assertEquals("99|1|performentry|A|null|5", result.get("99performamount"));
        assertEquals(4, result.size());
    }
}
