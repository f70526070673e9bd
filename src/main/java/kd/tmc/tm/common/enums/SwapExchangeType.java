/*
 * Defines swap principal exchange modes, each wrapping a string code returned by getValue; Actual
 * is the only mode.
 */
package kd.tmc.tm.common.enums;

/**
 * 互换本金交换方式
 */
public enum SwapExchangeType {

    /** 实际本金交换 */
    Actual("actual");

    private final String value;

    SwapExchangeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
