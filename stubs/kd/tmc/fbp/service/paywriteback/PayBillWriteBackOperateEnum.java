package kd.tmc.fbp.service.paywriteback;

/**
 * Stand-in for the kd.tmc.fbp library's PayBillWriteBackOperateEnum: the pay bill operates that a source
 * bill may not support, with their display names.
 */
public enum PayBillWriteBackOperateEnum {

    REFUND("退款"),
    CANCELREFUND("取消退款"),
    RENOTE("退票"),
    CANCELRENOTE("取消退票"),
    CHARGEBACK("冲销");

    private final String name;

    PayBillWriteBackOperateEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
