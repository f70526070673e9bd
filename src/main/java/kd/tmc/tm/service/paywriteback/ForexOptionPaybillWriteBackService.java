/*
 * Handles pay-bill write-back for forex option bills (tm_forex_options). The currency is
 * premiumcurrency, and the payable amount is the absolute buysettleamt rounded to that currency's
 * precision. checkPayBill first requires a settle amount that is present and not positive, and
 * then hands over to the inherited check.
 */
package kd.tmc.tm.service.paywriteback;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

public class ForexOptionPaybillWriteBackService extends AbstractSettlePayBillWriteBackService {

    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        Long sourceBillId = getSourceBillId(payBillInfo);
        return TmcDataServiceHelper.loadSingle(sourceBillId, "tm_forex_options",
                "billno,buysettleamt,premiumcurrency,bizdate,paybillno,lockpayamt,billstatus,buysettleamt,isbuysettle");
    }

    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        return sourceBill.getDynamicObject("premiumcurrency").getLong("id");
    }

    @Override
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        DynamicObject premiumCurrency = sourceBill.getDynamicObject("premiumcurrency");
        int amtprecision = premiumCurrency.getInt("amtprecision");
        // Example: -1234.567 with precision 2 rounds HALF_UP to -1234.57, and abs gives 1234.57.
        return sourceBill.getBigDecimal("buysettleamt").setScale(amtprecision, RoundingMode.HALF_UP).abs();
    }

    @Override
    protected String getSourceType() {
        return "tm_forex_options";
    }

    @Override
    protected void checkPayBill(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // Runs before the inherited check, so a bill without a usable settle amount fails straight
        // away.
        validateForexOptionConditionsOfSettle(sourceBill);
        super.checkPayBill(param, sourceBill);
    }

    private void validateForexOptionConditionsOfSettle(DynamicObject sourceBill) {
        BigDecimal buySettleAmt = sourceBill.getBigDecimal("buysettleamt");
        if (EmptyUtil.isEmpty(buySettleAmt)) {
            throw new KDBizException(ResManager.loadKDString("交易单据期权费为0，无需进行结算操作。", "AbstractRecOrPayOpValidator_5", "tmc-tm-business", new Object[0]));
        }

        // A positive settle amount is rejected, so a pay bill is only accepted against a settle
        // amount that is not above zero.
        if (buySettleAmt.compareTo(BigDecimal.ZERO) > 0) {
            throw new KDBizException(ResManager.loadKDString("结算金额为正数，不能生成付款单。", "AbstractRecOrPayOpValidator_6", "tmc-tm-business", new Object[0]));
        }
    }

}
