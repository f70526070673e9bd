/*
 * Holds the swap types with the string each stores; currency is the only one.
 */
package kd.tmc.tm.common.enums;

/**
 * 互换类型
 */
public enum SwapTypeEnum {

    /** 货币互换 */
    currency("currency");

    private final String value;

    SwapTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
