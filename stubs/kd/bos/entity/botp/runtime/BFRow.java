package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the Kingdee Cosmic platform's BFRow: one link of the bill-flow tracker.
 */
public class BFRow {

    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
