/*
 * Tests the pay-bill write-back services for life-cycle bills, forex options, rate swaps and
 * structured deposits. Each case saves a pay bill downstream of its source with payBill and uses
 * execute to wrap it with an operate in a PayBillWriteBackParam. It then reloads the source to
 * check its status, locked amount or pay bill numbers, or expects a KDBizException whose message
 * contains the fragment. Pay bills saved in one step stay downstream for the next, so later checks
 * count them.
 */
package kd.tmc.tm.service.paywriteback;

import static kd.tmc.tm.TestBills.CNY;
import static kd.tmc.tm.TestBills.USD;
import static kd.tmc.tm.TestBills.assertRefused;
import static kd.tmc.tm.TestBills.bizBill;
import static kd.tmc.tm.TestBills.load;
import static kd.tmc.tm.TestBills.no;
import static kd.tmc.tm.TestBills.rateSwap;
import static kd.tmc.tm.TestBills.save;
import static kd.tmc.tm.TestBills.target;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.tm.common.enums.SettleTagEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;

/**
 * 付款单反写源单
 */
class PayBillWriteBackServiceTest {

    private static final String NON_PL = SettleTagEnum.NON_PL.getValue();

    /** A pay bill of the source bill, in the currency, saved with the settle tag; the param passes the tag given. */
    private PayBillWriteBackParam.PayBillInfo payBill(DynamicObject source, DynamicObject currency, int amount, String settleTag,
                                                      String passedTag) {
        DynamicObject payBill = target("cas_paybill", source, "settletag", settleTag, "actpayamt", amount, "billstatus", "C");
        PayBillWriteBackParam.PayBillInfo info = new PayBillWriteBackParam.PayBillInfo();
        info.setPayBillId(payBill.getLong("id"));
        info.setPayBillNo(payBill.getString("billno"));
        info.setSourceBillId(source.getLong("id"));
        info.setCurrencypk(currency.getLong("id"));
        info.setAmount(BigDecimal.valueOf(amount));
        info.setSettleTag(passedTag);
        return info;
    }

    private void execute(AbstractPayBillWriteBackService service, String operate, PayBillWriteBackParam.PayBillInfo payBill) {
        PayBillWriteBackParam param = new PayBillWriteBackParam();
        param.setOperate(operate);
        param.setPayBill(payBill);
        service.execute(param);
    }

    /**
     * A spot life-cycle bill selling 700 CNY, the amount the pay checks are measured against.
     */
    private DynamicObject spotBizBill() {
        return bizBill(ProductTypeEnum.FOREXSPOT, "spot", "", "buy");
    }

    @Test
    void bizBillPayValidatesThePrincipalAndSettles() {
        DynamicObject bizBill = spotBizBill();
        PayBillWriteBackParam.PayBillInfo payBill = payBill(bizBill, CNY, 700, NON_PL, NON_PL);
        // Stores the pay bill number on the life-cycle bill before pay and cancelpay drive its
        // status: F after paying 700, E after cancelling.
        save("tm_businessbill", "id", bizBill.getLong("id"), "paybillno", payBill.getPayBillNo());

        execute(new BizBillWriteBackPayService(), "saveValidate", payBill);
        execute(new BizBillWriteBackPayService(), "pay", payBill);
        assertEquals("F", load(bizBill).getString("billstatus"));
        execute(new BizBillWriteBackPayService(), "cancelpay", payBill);
        assertEquals("E", load(bizBill).getString("billstatus"));
    }

    @Test
    void bizBillPayCountsTheOtherPayBillsOfTheSettleTag() {
        DynamicObject bizBill = spotBizBill();
        // NON_PL pay bills add up against 700: 600 plus 100 passes, and the pl bill of 600 is left
        // out, since counting it would make 1300.
        payBill(bizBill, CNY, 600, NON_PL, NON_PL);
        payBill(bizBill, CNY, 600, "pl", "pl");
        // This 100 pay bill stays saved, so the later 1 makes 600 + 100 + 1 = 701 and is refused.
        execute(new BizBillWriteBackPayService(), "payValidate", payBill(bizBill, CNY, 100, NON_PL, NON_PL));
        // 未传结算标识时从付款单补全
        assertRefused("付款金额不能大于上游生命周期单金额", () -> execute(new BizBillWriteBackPayService(), "submitValidate",
                payBill(bizBill, CNY, 1, NON_PL, null)));
    }

    @Test
    void bizBillPayRefusesAnotherCurrencyUnlessDiffCurAndAnExistingExchangeBill() {
        DynamicObject bizBill = spotBizBill();
        PayBillWriteBackParam.PayBillInfo usd = payBill(bizBill, USD, 100, NON_PL, NON_PL);
        // Paying in USD is refused unless diffCur is set; even with it the amount check still
        // applies, and 601 USD is refused.
        assertRefused("付款币种需要和上游生命周期单保持一致", () -> execute(new BizBillWriteBackPayService(), "saveValidate", usd));
        // 异币别付款：币种可不同，金额仍不能超出
        usd.setDiffCur(true);
        execute(new BizBillWriteBackPayService(), "saveValidate", usd);
        PayBillWriteBackParam.PayBillInfo overrun = payBill(bizBill, USD, 601, NON_PL, NON_PL);
        overrun.setDiffCur(true);
        assertRefused("收款金额/付款金额不能大于上游生命周期单金额", () -> execute(new BizBillWriteBackPayService(), "saveValidate", overrun));
        // Once an exchange bill is downstream, even a CNY pay bill is refused.
        target("cas_exchangebill", bizBill);
        assertRefused("下游已经存在外币兑换单", () -> execute(new BizBillWriteBackPayService(), "saveValidate",
                payBill(bizBill, CNY, 100, NON_PL, NON_PL)));
    }

    @Test
    void bizBillPayKeepsTheStatusWhileTheExchangeBillIsOpen() {
        DynamicObject exchangeBill = target("cas_exchangebill", USD, "billstatus", "C");
        // Saved under the USD record only for its bill number; naming it in exchangebillno keeps
        // the status at E after pay.
        DynamicObject bizBill = bizBill(ProductTypeEnum.FOREXSPOT, "spot", "", "buy", "exchangebillno", exchangeBill.getString("billno"));
        execute(new BizBillWriteBackPayService(), "pay", payBill(bizBill, CNY, 700, NON_PL, NON_PL));
        assertEquals("E", load(bizBill).getString("billstatus"));
    }

    @Test
    void settlePayRefusesTheOperatesItDoesNotSupport() {
        DynamicObject bizBill = spotBizBill();
        // Each of these operates, the validations and cancellations included, is expected to be
        // refused with a message naming tm_businessbill.
        String[] operates = {"refund", "renote", "chargeback", "refundValidate", "renoteValidate", "chargebackValidate",
                "cancelrefund", "cancelrenote"};
        for (String operate : operates) {
            assertRefused("tm_businessbill单据生成的付款单，不支持", () -> execute(new BizBillWriteBackPayService(), operate,
                    payBill(bizBill, CNY, 100, NON_PL, NON_PL)));
        }
    }

    @Test
    void forexOptionPayLocksThePremiumOfANegativePremiumOnly() {
        // Premium saved as -300; paying 120 of it locks 120 in lockpayamt.
        DynamicObject option = save("tm_forex_options", "billno", no(), "buysettleamt", -300, "premiumcurrency", USD);
        execute(new ForexOptionPaybillWriteBackService(), "pay", payBill(option, USD, 120, "pl", "pl"));
        assertEquals(new BigDecimal(120), load(option).getBigDecimal("lockpayamt"));

        // A zero premium and a positive one are each refused at saveValidate, each with its own
        // message.
        for (int premium : new int[]{0, 300}) {
            DynamicObject refused = save("tm_forex_options", "billno", no(), "buysettleamt", premium, "premiumcurrency", USD);
            assertRefused(premium == 0 ? "期权费为0" : "结算金额为正数", () -> execute(new ForexOptionPaybillWriteBackService(),
                    "saveValidate", payBill(refused, USD, 100, "pl", "pl")));
        }
    }

    @Test
    void rateSwapPayLocksTheAmountAndRefusesOtherDownstreamBills() {
        DynamicObject rateSwap = rateSwap(SwapTypeEnum.currency.getValue());
        PayBillWriteBackParam.PayBillInfo payBill = payBill(rateSwap, CNY, 700, NON_PL, NON_PL);
        execute(new RateSwapPaybillWriteBackService(), "payValidate", payBill);
        execute(new RateSwapPaybillWriteBackService(), "pay", payBill);
        assertEquals(new BigDecimal(700), load(rateSwap).getBigDecimal("lockpayamt"));

        // The 700 pay bill from above stays downstream, so even a 0 pay bill on the same swap is
        // refused.
        assertRefused("下游已经存在付款单", () -> execute(new RateSwapPaybillWriteBackService(), "saveValidate",
                payBill(rateSwap, CNY, 0, NON_PL, NON_PL)));
        // A fresh swap is used so that the exchange bill is its only downstream bill.
        DynamicObject exchanged = rateSwap(SwapTypeEnum.currency.getValue());
        target("cas_exchangebill", exchanged);
        assertRefused("下游已经存在外币兑换单", () -> execute(new RateSwapPaybillWriteBackService(), "saveValidate",
                payBill(exchanged, CNY, 100, NON_PL, NON_PL)));
    }

    @Test
    void structDepositPayLocksTheAmountWithinTheDeposit() {
        DynamicObject deposit = save("tm_structdeposit", "billno", no(), "amount", 1000, "currency", CNY);
        PayBillWriteBackParam.PayBillInfo first = payBill(deposit, CNY, 600, NON_PL, NON_PL);
        PayBillWriteBackParam.PayBillInfo second = payBill(deposit, CNY, 400, NON_PL, NON_PL);
        // 600 and 400 fill the 1000 deposit, so lockpayamt reaches 1000 and paybillno lists both
        // numbers joined by a comma.
        execute(new StructDepositPaybillWriteBackService(), "pay", first);
        execute(new StructDepositPaybillWriteBackService(), "pay", second);
        DynamicObject paid = load(deposit);
        assertEquals(new BigDecimal(1000), paid.getBigDecimal("lockpayamt"));
        assertEquals(first.getPayBillNo() + "," + second.getPayBillNo(), paid.getString("paybillno"));

        // With 1000 of 1000 locked, one more unit is refused, as is a USD pay bill on a CNY
        // deposit.
        assertRefused("付款金额不能大于源单可付金额", () -> execute(new StructDepositPaybillWriteBackService(), "saveValidate",
                payBill(deposit, CNY, 1, NON_PL, NON_PL)));
        assertRefused("付款币种需要和源单币种保持一致", () -> execute(new StructDepositPaybillWriteBackService(), "saveValidate",
                payBill(deposit, USD, 1, NON_PL, NON_PL)));
        // cancelpay on the first bill drops its number and frees 600, so a new 600 passes
        // saveValidate.
        execute(new StructDepositPaybillWriteBackService(), "cancelpay", first);
        assertEquals(second.getPayBillNo(), load(deposit).getString("paybillno"));
        execute(new StructDepositPaybillWriteBackService(), "saveValidate", payBill(deposit, CNY, 600, NON_PL, NON_PL));
    }
}
