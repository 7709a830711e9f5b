// Stand-in for the platform's id of a row in a conversion link: the bill's table and id.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long tableId;
    private final Long billId;

    public BFRowId(Long tableId, Long billId) {
        this.tableId = tableId;
        this.billId = billId;
    }

    /** The table of the bill head; links here are kept per bill, so it is the row's table. */
    public Long getMainTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }
}
