package kd.tmc.fbp.common.enums;

/**
 * Stand-in for the kd.tmc.fbp library's TradeDirectionEnum: the trade direction, "buy" or "sell".
 */
public enum TradeDirectionEnum {

    buy,
    sell;

    public String getValue() {
        return name();
    }
}
