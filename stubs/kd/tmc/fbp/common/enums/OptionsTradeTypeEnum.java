package kd.tmc.fbp.common.enums;

/**
 * Stand-in for the kd.tmc.fbp library's OptionsTradeTypeEnum: call or put option.
 */
public enum OptionsTradeTypeEnum {

    call,
    put;

    public String getValue() {
        return name();
    }
}
