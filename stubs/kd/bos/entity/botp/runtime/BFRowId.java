package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the Kingdee Cosmic platform's BFRowId: the table and the bill of one linked bill.
 */
public class BFRowId {

    private final Long mainTableId;
    private final Long billId;

    public BFRowId(Long mainTableId, Long billId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }
}
