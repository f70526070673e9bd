/*
 * Checks a foreign-currency exchange bill against the rate swap bill it was pushed from
 * ("tm_rateswap") before the exchange bill may proceed. execute reads the operation name from the
 * first parameter map and picks which checks run. Save and submit validation loads the source
 * swap, requires a currency swap with actual initial principal exchange, matches currencies and
 * caps amounts, then rejects the bill if the swap already has other downstream pay, receipt or
 * exchange bills. Exchange validation runs only the currency and amount check. Every failed check
 * ends in a KDBizException.
 */
package kd.tmc.tm.service;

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
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;

public class RateSwapExchangeBillWriteBackService {

    /**
     * Resource app name used when loading this class's own localized messages.
     */
    private static final String TMC_TM_MSERVICE = "tmc-tm-mservice";

    public void execute( List<Map<String, Object>> params) {

        // Only the first map in params is read, so the list must hold at least one element.
        Map<String, Object> applyMap = params.get(0);
        String operate = (String) applyMap.get("operate");
        // An operate value matching no case falls through and runs no check at all.
        switch (operate) {
            case "saveValidate":
            case "submitValidate": {

                DynamicObject bill = getBill(applyMap);
                // bill is null when the map has no "info" entry; the swap checks are then skipped,
                // but the repeat-push check below still runs and returns early on its own.
                if (bill != null) {
                    validateSwapConditionsOfSettle(bill);
                    validateAmtAndCurr(applyMap, bill);
                }
                this.validateRepeatedPushExchangeBill(applyMap);
                break;
            }
            case "exchangeValidate":
                // For this operation validateAmtAndCurr returns without checking when either the
                // info or the loaded swap is null.
                validateAmtAndCurr(applyMap, getBill(applyMap));
                break;
        }
    }
    private DynamicObject getBill(Map<String, Object> applyMap) {
        DynamicObject info = (DynamicObject) applyMap.get("info");
        if (info == null) {
            return  null;
        }
        // The source swap is loaded by the exchange bill's sourcebillid, with only the fields the
        // checks need.
        Long sourcebillid = info.getLong("sourcebillid");
        return TmcDataServiceHelper.loadSingle(sourcebillid,"tm_rateswap",
                "id,billno,initexamount,recinitexamount,currency,reccurrency,bizdate,paybillno,lockpayamt,billstatus,rateswaptype,initpriextype,isbuysettle");
    }
    /**
     * All four failures are collected into one message, so the user sees every mismatch at once
     * rather than only the first.
     */
    private void validateAmtAndCurr(Map<String, Object> applyMap, DynamicObject rateSwap) {
        DynamicObject info = (DynamicObject) applyMap.get("info");
        if (info == null || rateSwap == null) {
            return;
        }
        DynamicObject buyingcurrency = info.getDynamicObject("buyingcurrency");
        DynamicObject sellingcurrency = info.getDynamicObject("sellingcurrency");
        BigDecimal buyamount = info.getBigDecimal("buyamount");
        BigDecimal sellamount = info.getBigDecimal("sellamount");
        DynamicObject currency = rateSwap.getDynamicObject("currency");
        DynamicObject reccurrency = rateSwap.getDynamicObject("reccurrency");
        BigDecimal initexamount = rateSwap.getBigDecimal("initexamount");
        BigDecimal recinitexamount = rateSwap.getBigDecimal("recinitexamount");
        // Caps are rounded half-up to each currency's amount precision and made positive. For
        // example, -1000.456 at precision 2 becomes 1000.46, so a buy amount of 1000.46 passes and
        // 1000.47 fails.
        int amtprecision =currency.getInt("amtprecision");
        initexamount = initexamount.setScale(amtprecision, RoundingMode.HALF_UP).abs();
        int recamtprecision = reccurrency.getInt("amtprecision");
        recinitexamount = recinitexamount.setScale(recamtprecision, RoundingMode.HALF_UP).abs();
        String sourceBillNo = rateSwap.getString("billno");
        StringBuilder sb = new StringBuilder();
        // The buying currency must equal the swap's "currency" and the selling currency its
        // "reccurrency"; ids are compared, not objects.
        if (buyingcurrency.getLong("id") != currency.getLong("id")) {
            appendEnter(sb);
            sb.append(String.format(ResManager.loadKDString("外币兑换单的买入币种不等于互换单据%1$s的收取币种。",
                    "RateSwapExchangeBillWriteBackService_01", TMC_TM_MSERVICE, new Object[0]), sourceBillNo));
        }
        if (sellingcurrency.getLong("id") != reccurrency.getLong("id")) {
            appendEnter(sb);
            sb.append(String.format(ResManager.loadKDString("外币兑换单的卖出币种不等于互换单据%1$s的支付币种。",
                    "RateSwapExchangeBillWriteBackService_02", TMC_TM_MSERVICE, new Object[0]), sourceBillNo));
        }
        if (buyamount.compareTo(initexamount) > 0) {
            appendEnter(sb);
            sb.append(String.format(ResManager.loadKDString("买入金额%1$s超过互换单据%2$s可收取金额%3$s。",
                    "RateSwapExchangeBillWriteBackService_03", TMC_TM_MSERVICE, new Object[0]), buyamount, sourceBillNo, initexamount));
        }
        if (sellamount.compareTo(recinitexamount) > 0) {
            appendEnter(sb);
            sb.append(String.format(ResManager.loadKDString("卖出金额%1$s超过互换单据%2$s可支付金额%3$s。",
                    "RateSwapExchangeBillWriteBackService_04", TMC_TM_MSERVICE, new Object[0]), sellamount, sourceBillNo, recinitexamount));
        }
        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }
    }

    private void validateRepeatedPushExchangeBill( Map<String, Object> applyMap) {
        DynamicObject info = (DynamicObject) applyMap.get("info");
        if (info == null) {
            return;
        }
        // targetId is the exchange bill being validated, which must not count as a conflicting
        // downstream bill.
        long sourcebillid = info.getLong("sourcebillid");
        Long targetId = info.getLong("id");
        Long payBillTableId = TmcBotpHelper.getTableIdByEntityKey("cas_paybill");
        Long recBillTableId = TmcBotpHelper.getTableIdByEntityKey("cas_recbill");
        Long exchangeBillTableId = TmcBotpHelper.getTableIdByEntityKey("cas_exchangebill");
        // Returns the swap's downstream BOTP rows keyed by source id; with none there is nothing
        // to reject.
        Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills("tm_rateswap",
                new Long[]{sourcebillid});
        if (dirtTargetBills == null || CollectionUtils.isEmpty(dirtTargetBills)) {
            return;
        }
        // 下游已有本单之外的收付款单或外币兑换单时，不允许生成
        List<BFRow> bfRows = dirtTargetBills.get(sourcebillid);
        // A row of any other table is ignored. A pay, receipt or exchange bill other than targetId
        // throws at once, so only the first such row is reported.
        for (BFRow bfRow : bfRows) {
            BFRowId tRow = bfRow.getId();
            if (Objects.equals(tRow.getMainTableId(), payBillTableId)) {
                Long paybillId = tRow.getBillId();
                if (Objects.equals(paybillId, targetId)) {
                    continue;
                }
                throw new KDBizException(ResManager.loadKDString("下游已经存在收付款单，不允许生成外币兑换单。",
                        "RateSwapGenExchangeBillOpValidator_1", "tmc-tm-business", new Object[0]));
            }
            if (Objects.equals(tRow.getMainTableId(), recBillTableId)) {
                Long recbillId = tRow.getBillId();
                if (Objects.equals(recbillId, targetId)) {
                    continue;
                }
                throw new KDBizException(ResManager.loadKDString("下游已经存在收付款单，不允许生成外币兑换单。",
                        "RateSwapGenExchangeBillOpValidator_1", "tmc-tm-business", new Object[0]));
            }
            if (Objects.equals(tRow.getMainTableId(), exchangeBillTableId)) {
                Long exchangeBillId = tRow.getBillId();
                if (Objects.equals(exchangeBillId, targetId)) {
                    continue;
                }
                throw new KDBizException(ResManager.loadKDString("下游已经存在外币兑换单，不允许再次生成。",
                        "RateSwapGenExchangeBillOpValidator_0", "tmc-tm-business", new Object[0]));
            }
        }
    }
    /**
     * Passes only when the swap type is currency and the initial principal exchange type is
     * Actual; any other combination throws.
     */
    private void validateSwapConditionsOfSettle(DynamicObject sourceBill) {
        String swapType = sourceBill.getString("rateswaptype");
        String initPriExType = sourceBill.getString("initpriextype");
        if (SwapTypeEnum.currency.getValue().equals(swapType) && SwapExchangeType.Actual.getValue().equals(initPriExType)) {
            return;
        }
        throw new KDBizException(
                ResManager.loadKDString("只能对期初本金交换为实际本金的货币互换单据进行操作。", "AbstractRecOrPayOpValidator_3", "tmc-tm-business",
                        new Object[0]));
    }

    /**
     * Adds a newline only when text already exists, so messages are separated without a leading
     * blank line.
     */
    private void appendEnter(StringBuilder sb) {
        if (null == sb)
            return;
        if (sb.length() > 0)
            sb.append("\n");
    }
}
