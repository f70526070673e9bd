/*
 * Tests the receipt and exchange-bill write-back services against life-cycle bills built by
 * TestBills. Each test saves its bills and calls a service through receive or exchange. It then
 * either reloads the life-cycle bill to compare billstatus or expects a KDBizException whose
 * message contains the given fragment. The spot life-cycle bill buys 100 USD and sells 700 CNY,
 * and the amount and currency cases are measured against those figures.
 */
package kd.tmc.tm.service;

import static kd.tmc.tm.TestBills.CNY;
import static kd.tmc.tm.TestBills.USD;
import static kd.tmc.tm.TestBills.assertRefused;
import static kd.tmc.tm.TestBills.bizBill;
import static kd.tmc.tm.TestBills.load;
import static kd.tmc.tm.TestBills.save;
import static kd.tmc.tm.TestBills.target;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.tm.common.enums.SettleTagEnum;

/**
 * 收款单、外币兑换单反写生命周期单
 */
class BizBillWriteBackServiceTest {

    /**
     * Raw billstatus strings compared after reloading the life-cycle bill.
     */
    private static final String DONE = "F";
    private static final String SETTLING = "E";

    /**
     * Receipt maps use the key operation, not operate as the exchange maps do.
     */
    private void receive(String operation, DynamicObject recBill) {
        Map<String, Object> applyMap = Map.of("operation", operation, "targetpk", recBill.getLong("id"));
        new BizBillWriteBackRecService().execute(List.of(applyMap));
    }

    /**
     * Copied into a HashMap because Map.of is immutable and put would throw; without info, only
     * targetpk reaches the service.
     */
    private void exchange(String operate, DynamicObject exchangeBill, boolean withInfo) {
        Map<String, Object> applyMap = new HashMap<>(Map.of("operate", operate, "targetpk", exchangeBill.getLong("id")));
        if (withInfo) {
            applyMap.put("info", exchangeBill);
        }
        new BizBillWriteBackExchangeBillService().execute(List.of(applyMap));
    }

    /**
     * Amounts are typed Object so a test can pass null; Integers become BigDecimal in
     * TestBills.save.
     */
    private DynamicObject exchangeBill(DynamicObject bizBill, DynamicObject buying, Object buyAmount, DynamicObject selling, Object sellAmount) {
        return target("cas_exchangebill", bizBill, "buyingcurrency", buying, "buyamount", buyAmount,
                "sellingcurrency", selling, "sellamount", sellAmount, "billstatus", "A");
    }

    private DynamicObject spotBizBill(Object... props) {
        return bizBill(ProductTypeEnum.FOREXSPOT, "spot", "", "buy", props);
    }

    @Test
    void receiveSettlesWhenTheOtherReceiptIsDone() {
        DynamicObject bizBill = spotBizBill();
        DynamicObject recBill = target("cas_recbill", bizBill, "billstatus", "C");
        DynamicObject otherRecBill = target("cas_recbill", bizBill, "billstatus", "D");
        // recbillno lists both receipts joined by a comma, for example NO5,NO6, and is saved back
        // onto the life-cycle bill by its id.
        bizBill.set("recbillno", recBill.getString("billno") + "," + otherRecBill.getString("billno"));
        save("tm_businessbill", "id", bizBill.getLong("id"), "recbillno", bizBill.getString("recbillno"));

        // Expected to settle on this receipt, given the other receipt's state, and to return to
        // settling once it is cancelled.
        receive("receive", recBill);
        assertEquals(DONE, load(bizBill).getString("billstatus"));
        receive("cancelreceive", recBill);
        assertEquals(SETTLING, load(bizBill).getString("billstatus"));
    }

    @Test
    void receiveKeepsTheStatusWhileAPayBillOrTheExchangeBillIsOpen() {
        // The pay bill is saved under the USD record only to get a bill number; naming it in
        // paybillno is what the test expects to keep the status at settling.
        DynamicObject paidBizBill = spotBizBill("paybillno", target("cas_paybill", USD, "billstatus", "C").getString("billno"));
        receive("receive", target("cas_recbill", paidBizBill, "billstatus", "C"));
        assertEquals(SETTLING, load(paidBizBill).getString("billstatus"));

        DynamicObject exchangedBizBill = spotBizBill("exchangebillno", target("cas_exchangebill", USD, "billstatus", "C").getString("billno"));
        receive("receive", target("cas_recbill", exchangedBizBill, "billstatus", "C"));
        assertEquals(SETTLING, load(exchangedBizBill).getString("billstatus"));
    }

    @Test
    void exchangeValidateRefusesASecondExchangeBill() {
        DynamicObject bizBill = spotBizBill();
        // The first exchange bill passes saveValidate; the second, under the same life-cycle bill,
        // is expected to be refused at submitValidate.
        exchange("saveValidate", exchangeBill(bizBill, USD, 100, CNY, 700), true);
        DynamicObject second = exchangeBill(bizBill, USD, 10, CNY, 70);
        assertRefused("下游已经存在外币兑换单", () -> exchange("submitValidate", second, true));
    }

    @Test
    void exchangeValidateRefusesAPrincipalPayBillOnly() {
        DynamicObject bizBill = spotBizBill();
        DynamicObject exchangeBill = exchangeBill(bizBill, USD, 100, CNY, 700);
        // A pay bill tagged pl does not block the exchange bill; the NON_PL one saved afterwards
        // does.
        target("cas_paybill", bizBill, "settletag", "pl");
        exchange("saveValidate", exchangeBill, true);
        target("cas_paybill", bizBill, "settletag", SettleTagEnum.NON_PL.getValue());
        assertRefused("下游已经存在付款单", () -> exchange("saveValidate", exchangeBill, true));
    }

    @Test
    void exchangeValidateRefusesAmountsAndCurrenciesOutsideTheLifeCycleBill() {
        DynamicObject bizBill = spotBizBill();
        // Each case moves one value outside the life-cycle bill: buying 101 of 100, selling 701 of
        // 700, no buy amount, buying CNY, or selling USD.
        assertRefused("买入金额不能大于", () -> exchange("exchangeValidate", exchangeBill(bizBill, USD, 101, CNY, 700), true));
        assertRefused("卖出金额不能大于", () -> exchange("exchangeValidate", exchangeBill(bizBill, USD, 100, CNY, 701), true));
        assertRefused("未传入外币兑换单的买入金额和卖出金额", () -> exchange("exchangeValidate", exchangeBill(bizBill, USD, null, CNY, 700), true));
        assertRefused("买入币种需要", () -> exchange("exchangeValidate", exchangeBill(bizBill, CNY, 100, CNY, 700), true));
        assertRefused("卖出币种需要", () -> exchange("exchangeValidate", exchangeBill(bizBill, USD, 100, USD, 700), true));
        // 未传入外币兑换单：按传入的金额和关联的生命周期单校验
        Map<String, Object> amountsOnly = Map.of("operate", "exchangeValidate", "targetpk", exchangeBill(bizBill, USD, 100, CNY, 700).getLong("id"),
                "buyamount", new BigDecimal(100), "sellamount", new BigDecimal(701));
        // Selling 701 against 700 is refused by the same rule as when the bill is passed.
        assertRefused("卖出金额不能大于", () -> new BizBillWriteBackExchangeBillService().execute(List.of(amountsOnly)));
    }

    @Test
    void exchangeValidateTakesTheSoldSideByOptionTypeAndOperate() {
        DynamicObject callSold = bizBill(ProductTypeEnum.FOREXOPTION, "option", "call", "sell");
        DynamicObject forwardBought = bizBill(ProductTypeEnum.FOREXFORWARD, "spot_f", "", "buy");
        for (DynamicObject bizBill : new DynamicObject[]{callSold, forwardBought}) {
            // For a sold call option and a bought forward, buying 700 CNY and selling 100 USD
            // passes, while the spot-direction pair is refused on the buying currency.
            exchange("exchangeValidate", exchangeBill(bizBill, CNY, 700, USD, 100), true);
            assertRefused("买入币种需要", () -> exchange("exchangeValidate", exchangeBill(bizBill, USD, 100, CNY, 700), true));
        }
    }

    @Test
    void exchangeSettlesAndCancelExchangeFindsTheBillThroughTheLink() {
        // Saved under the USD record only for its bill number, which the life-cycle bill carries
        // in recbillno.
        DynamicObject recBill = target("cas_recbill", USD, "billstatus", "D");
        DynamicObject bizBill = spotBizBill("recbillno", recBill.getString("billno"));
        DynamicObject exchangeBill = exchangeBill(bizBill, USD, 100, CNY, 700);

        exchange("exchange", exchangeBill, true);
        assertEquals(DONE, load(bizBill).getString("billstatus"));
        // cancelexchange gets no info, so the service must find the life-cycle bill from the
        // exchange bill's id alone.
        exchange("cancelexchange", exchangeBill, false);
        assertEquals(SETTLING, load(bizBill).getString("billstatus"));
    }

    @Test
    void exchangeKeepsTheStatusWhileAPayBillIsOpen() {
        // The open pay bill named in paybillno keeps the status at settling after exchange.
        DynamicObject bizBill = spotBizBill("paybillno", target("cas_paybill", USD, "billstatus", "C").getString("billno"));
        exchange("exchange", exchangeBill(bizBill, USD, 100, CNY, 700), true);
        assertEquals(SETTLING, load(bizBill).getString("billstatus"));
    }
}
