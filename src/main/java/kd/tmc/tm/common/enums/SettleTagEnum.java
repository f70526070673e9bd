/*
 * Defines the settle tag codes; NON_PL is the only one, and any other tag counts as profit and
 * loss.
 */
package kd.tmc.tm.common.enums;

/**
 * 结算标识：付款单结算的是本金还是损益
 */
public enum SettleTagEnum {

    /** 本金（非损益） */
    NON_PL("nonpl");

    private final String value;

    SettleTagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
