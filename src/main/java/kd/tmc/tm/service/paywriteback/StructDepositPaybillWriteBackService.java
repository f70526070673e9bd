/*
 * Handles pay-bill write-back for structured deposit bills (tm_structdeposit). It loads the bill
 * by id with the listed fields, uses its currency field, and takes the absolute amount rounded to
 * that currency's precision as the payable amount. It adds no checks of its own.
 */
package kd.tmc.tm.service.paywriteback;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

public class StructDepositPaybillWriteBackService extends AbstractSettlePayBillWriteBackService {

    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        Long sourceBillId = getSourceBillId(payBillInfo);
        return TmcDataServiceHelper.loadSingle(sourceBillId, "tm_structdeposit",
                "billno,amount,currency,bizdate,paybillno,lockpayamt");
    }

    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        return sourceBill.getDynamicObject("currency").getLong("id");
    }

    @Override
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        DynamicObject currency = sourceBill.getDynamicObject("currency");
        int amtprecision = currency.getInt("amtprecision");
        // Example: an amount of 2000.005 with precision 2 rounds HALF_UP to 2000.01. A negative
        // amount gives the same absolute result.
        return sourceBill.getBigDecimal("amount").setScale(amtprecision, RoundingMode.HALF_UP).abs();
    }

    @Override
    protected String getSourceType() {
        return "tm_structdeposit";
    }

}
