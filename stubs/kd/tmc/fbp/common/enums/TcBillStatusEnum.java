package kd.tmc.fbp.common.enums;

/**
 * Stand-in for the kd.tmc.fbp library's TcBillStatusEnum: the settle states of a treasury bill.
 */
public enum TcBillStatusEnum {

    SETTLE_ING("E"),
    SETTLE_DONE("F");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
