/*
 * Handles pay-bill write-back for rate swap bills (tm_rateswap). The currency is reccurrency, and
 * the payable amount is the absolute recinitexamount rounded to that currency's precision.
 * checkPayBill runs three steps in order: the swap-type check, the search for duplicate downstream
 * bills, and finally the inherited check. A bill of the wrong type therefore fails before any
 * lookup of downstream bills.
 */
package kd.tmc.tm.service.paywriteback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;

public class RateSwapPaybillWriteBackService extends AbstractSettlePayBillWriteBackService {

    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        Long sourceBillId = getSourceBillId(payBillInfo);
        return TmcDataServiceHelper.loadSingle(sourceBillId, "tm_rateswap",
                "id,billno,recinitexamount,currency,reccurrency,bizdate,paybillno,lockpayamt,billstatus,rateswaptype,initpriextype,isbuysettle");
    }

    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        return sourceBill.getDynamicObject("reccurrency").getLong("id");
    }

    @Override
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        DynamicObject reccurrency = sourceBill.getDynamicObject("reccurrency");
        int amtprecision = reccurrency.getInt("amtprecision");
        // Example: a recinitexamount of -500000.125 with precision 2 gives 500000.13.
        return sourceBill.getBigDecimal("recinitexamount").setScale(amtprecision, RoundingMode.HALF_UP).abs();
    }

    @Override
    protected String getSourceType() {
        return "tm_rateswap";
    }

    /**
     * 校验源单下游是否已存在其他付款单或外币兑换单
     */
    private void validateRepeatedPushExchangeBill(Long sourcebillid, Long targetId) {

        // BOTP rows identify the target entity by main table id, so the ids of the pay bill and
        // exchange bill tables are fetched first and used for matching below.
        Long payBillTableId = TmcBotpHelper.getTableIdByEntityKey("cas_paybill");
        Long exchangeBillTableId = TmcBotpHelper.getTableIdByEntityKey("cas_exchangebill");
        Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills("tm_rateswap", new Long[]{sourcebillid});
        if (dirtTargetBills != null && !CollectionUtils.isEmpty(dirtTargetBills)) {
            // Rows are grouped by source bill id, so only the rows for this rate swap are checked.
            List<BFRow> bfRows = dirtTargetBills.get(sourcebillid);
            for (BFRow bfRow : bfRows) {
                BFRowId tRow = bfRow.getId();
                // Any other pay bill linked downstream throws. The row whose bill id equals
                // targetId is skipped, so the pay bill being written back is not counted as its
                // own duplicate.
                if (Objects.equals(tRow.getMainTableId(), payBillTableId)) {
                    Long paybillId = tRow.getBillId();
                    if (Objects.equals(paybillId, targetId)) {
                        continue;
                    }
                    throw new KDBizException(ResManager.loadKDString("下游已经存在付款单，不允许再次生成。", "RateSwapPaybillWriteBackService_1", "tmc-tm-mservice", new Object[0]));
                }

                // Any exchange bill linked downstream throws unless its id equals targetId. Rows
                // for other entities fall through and are ignored.
                if (Objects.equals(tRow.getMainTableId(), exchangeBillTableId)) {
                    Long exchangeBillId = tRow.getBillId();
                    if (Objects.equals(exchangeBillId, targetId)) {
                        continue;
                    }
                    throw new KDBizException(ResManager.loadKDString("下游已经存在外币兑换单，不允许生成付款单。", "RateSwapPaybillWriteBackService_0", "tmc-tm-mservice", new Object[0]));
                }
            }
        }
    }

    @Override
    protected void checkPayBill(PayBillWriteBackParam param, DynamicObject sourceBill) {
        Long payBillId = param.getPayBill().getPayBillId();
        validateSwapConditionsOfSettle(sourceBill);
        // Passes the current pay bill id as targetId so that this bill's own link is excluded from
        // the duplicate search.
        this.validateRepeatedPushExchangeBill(sourceBill.getLong("id"), payBillId);
        super.checkPayBill(param, sourceBill);
    }

    /**
     * 仅期初本金交换为实际本金的货币互换单允许结算
     *
     * @param sourceBill 源单
     */
    private void validateSwapConditionsOfSettle(DynamicObject sourceBill) {
        String swapType = sourceBill.getString("rateswaptype");
        String initPriExType = sourceBill.getString("initpriextype");
        // Both conditions must hold: the swap type must be currency and the initial principal
        // exchange type must be Actual. If either one differs, the bill is rejected.
        if (!SwapTypeEnum.currency.getValue().equals(swapType) || !SwapExchangeType.Actual.getValue().equals(initPriExType)) {
            throw new KDBizException(ResManager.loadKDString("只能对期初本金交换为实际本金的货币互换单据进行操作。", "AbstractRecOrPayOpValidator_3", "tmc-tm-business", new Object[0]));
        }
    }

}
