/*
 * Tests the exchange-bill checks against rate swaps. Each call saves an exchange bill under the
 * swap that buys USD and sells CNY, then passes it as info with no targetpk.
 */
package kd.tmc.tm.service;

import static kd.tmc.tm.TestBills.CNY;
import static kd.tmc.tm.TestBills.USD;
import static kd.tmc.tm.TestBills.assertRefused;
import static kd.tmc.tm.TestBills.rateSwap;
import static kd.tmc.tm.TestBills.target;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tm.common.enums.SwapTypeEnum;

/**
 * 外币兑换单反写利率互换单的校验
 */
class RateSwapExchangeBillWriteBackServiceTest {

    private void validate(String operate, DynamicObject rateSwap, int buyAmount, int sellAmount) {
        DynamicObject info = target("cas_exchangebill", rateSwap, "buyingcurrency", USD, "buyamount", buyAmount,
                "sellingcurrency", CNY, "sellamount", sellAmount);
        new RateSwapExchangeBillWriteBackService().execute(List.of(Map.of("operate", operate, "info", info)));
    }

    @Test
    void validatePassesAnExchangeWithinTheSwap() {
        DynamicObject rateSwap = rateSwap(SwapTypeEnum.currency.getValue());
        // Both 100 against 700 and half of each stay within the swap's 100 USD and 700 CNY.
        validate("saveValidate", rateSwap, 100, 700);
        validate("exchangeValidate", rateSwap, 50, 350);
    }

    @Test
    void validateRefusesOtherSwapsAndAmountsAboveTheSwap() {
        assertRefused("只能对期初本金交换为实际本金的货币互换单据进行操作", () -> validate("submitValidate", rateSwap("rate"), 100, 700));
        DynamicObject rateSwap = rateSwap(SwapTypeEnum.currency.getValue());
        // Both overruns are reported in one message, buy first, with a newline before the sell
        // part; the swap's amount shows two decimals.
        assertRefused("买入金额101超过互换单据" + rateSwap.getString("billno") + "可收取金额100.00。\n卖出金额701",
                () -> validate("exchangeValidate", rateSwap, 101, 701));
    }

    @Test
    void validateRefusesAnotherDownstreamPayOrExchangeBill() {
        DynamicObject paid = rateSwap(SwapTypeEnum.currency.getValue());
        // A bare downstream pay bill or exchange bill is enough for saveValidate to be refused.
        target("cas_paybill", paid);
        assertRefused("下游已经存在收付款单", () -> validate("saveValidate", paid, 100, 700));
        DynamicObject exchanged = rateSwap(SwapTypeEnum.currency.getValue());
        target("cas_exchangebill", exchanged);
        assertRefused("下游已经存在外币兑换单", () -> validate("saveValidate", exchanged, 100, 700));
    }
}
