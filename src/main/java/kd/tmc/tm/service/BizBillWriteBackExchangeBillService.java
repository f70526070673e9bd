/*
 * Writes the outcome of a foreign-currency exchange bill back to its source lifecycle bill
 * (tm_businessbill), choosing the action from the "operate" key of the first map passed in. Save
 * and submit validation reject the bill if another downstream exchange bill or a payment bill from
 * this business already exists, then check its amounts and currencies against the source bill.
 * Exchange validation runs only the amount check. An exchange marks the source bill settle-done
 * once no linked receipt or payment bill has a status other than D, and cancelling the exchange
 * sets it back to settling. Every action finds the source bill through getSourBill, and both
 * status changes save it in a transaction of its own.
 */
package kd.tmc.tm.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SettleTagEnum;

/**
 * 金融交易生命周期处理【反写服务】
 *   1.保存校验
 *   2.提交校验
 *   3.外币兑换单兑换：更新生命周期单状态
 *   4.外币兑换单取消兑换：回退生命周期单状态
 */
public class BizBillWriteBackExchangeBillService {

    /**
     * Fields loaded for the source lifecycle bill in getSourBill; amountValidate and exchange read
     * only these, so any new field they read must be added here.
     */
    public static final String[] BIZ_BILL_PROPS = new String[]{"id", "billstatus", "tradebill", "operate", "bizamt1", "bizamt2", "recbillno", "paybillno", "exchangebillno"};
    private static final Log logger = LogFactory.getLog(BizBillWriteBackExchangeBillService.class);
    /**
     * params must be a List of maps, and only the first map is read; an operate value not listed
     * below does nothing.
     */
    public void execute(Object params) {
        List<Map<String,Object>> disposeData = (List) params;
        Map<String,Object> applyMap = disposeData.get(0);
        String operate = applyMap.get("operate").toString();
        switch(operate){
            case "saveValidate":
            case "submitValidate":
                logger.info("外币兑换单“" + operate + "“操作调用”金融交易生命周期处理“反写服务 start");
                repeatValidate(applyMap);
                amountValidate(applyMap);
                logger.info("外币兑换单“" + operate + "“操作调用”金融交易生命周期处理“反写服务 end");
                break;
            case "exchangeValidate":
                logger.info("外币兑换单“exchangeValidate“操作调用”金融交易生命周期处理“反写服务 start");
                amountValidate(applyMap);
                logger.info("外币兑换单“exchangeValidate“操作调用”金融交易生命周期处理“反写服务 end");
                break;
            case "exchange":
                logger.info("外币兑换单“exchange“操作调用”金融交易生命周期处理“反写服务 start");
                exchange(applyMap);
                logger.info("外币兑换单“exchange“操作调用”金融交易生命周期处理“反写服务 end");
                break;
            case "cancelexchange":
                logger.info("外币兑换单“cancelexchange“操作调用”金融交易生命周期处理“反写服务 start");
                cancelExchange(applyMap);
                logger.info("外币兑换单“cancelexchange“操作调用”金融交易生命周期处理“反写服务 end");
                break;
            default:break;
        }
    }

    /**
     * 保存校验&提交校验防重复
     */
    private void repeatValidate(Map<String, Object> applyMap) {

        // Without the exchange bill in "info" there is nothing to check, so the duplicate check is
        // skipped quietly.
        DynamicObject info = (DynamicObject) applyMap.get("info");
        if (info == null) return;
        Long sourcebillid = info.getLong("sourcebillid");
        Long targetId = info.getLong("id");

        // Returns the downstream bills of the source lifecycle bill, keyed by entity name and
        // holding sets of ids.
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("tm_businessbill", new Long[]{sourcebillid});
        // 下游付款单id
        HashSet<Long> paybills = null;
        // 下游外币兑换单id
        HashSet<Long> exchangebills = null;

        if (botpMap.containsKey("cas_paybill")) {
            paybills = botpMap.get("cas_paybill");
            QFilter qFilter = new QFilter("id", "in", paybills);
            DynamicObjectCollection paybillDbs = QueryServiceHelper.query("cas_paybill", "id,sourcebillid,settletag", qFilter.toArray());
            // 过滤下游非本业务引入的付款单
            for (DynamicObject paybill : paybillDbs) {
                String settleTag = paybill.getString("settletag");
                // Payment bills with an empty settle tag or the NON_PL tag stay in the set as
                // conflicts; a bill with any other tag is removed, so it never blocks.
                if (!EmptyUtil.isEmpty(settleTag) && !SettleTagEnum.NON_PL.getValue().equals(settleTag))
                    paybills.remove(paybill.getLong("id"));
            }
        }
        if (botpMap.containsKey("cas_exchangebill")) {
            exchangebills = botpMap.get("cas_exchangebill");
            // The exchange bill being saved may already be linked downstream of the source, so its
            // own id is removed; any id left means a different exchange bill exists.
            exchangebills.remove(targetId);
        }

        // Exchange bills are checked before payment bills, so when both exist the exchange-bill
        // error is the one raised.
        if (EmptyUtil.isNoEmpty(exchangebills))
            throw new KDBizException(ResManager.loadKDString("下游已经存在外币兑换单，不允许再次生成。", "BizBillWriteBackExchangeBillService_3", "tmc-tm-mservice"));

        if (EmptyUtil.isNoEmpty(paybills))
            throw new KDBizException(ResManager.loadKDString("下游已经存在付款单，不允许生成外币兑换单。", "BizBillWriteBackExchangeBillService_4", "tmc-tm-mservice"));

    }

    /**
     * 防超额 【外币兑换单 <= 金融交易生命周期处理业务单】
     */
    private void amountValidate(Map<String, Object> applyMap) {
        logger.info("外币兑换单防超额校验 start");
        BigDecimal exchangeBuyAmount;
        BigDecimal exchangeSellAmount;
        // Amounts come from the exchange bill in "info" when its buyamount is set, and otherwise
        // from the map's own buyamount and sellamount keys; sellamount always comes from the same
        // place as buyamount.
        if(applyMap.get("info") != null && EmptyUtil.isNoEmpty(((DynamicObject)applyMap.get("info")).get("buyamount"))){
            exchangeBuyAmount = ((DynamicObject)applyMap.get("info")).getBigDecimal("buyamount");
            exchangeSellAmount = ((DynamicObject)applyMap.get("info")).getBigDecimal("sellamount");
        }else{
            exchangeBuyAmount = (BigDecimal) applyMap.get("buyamount");
            exchangeSellAmount = (BigDecimal) applyMap.get("sellamount");
        }
        if (EmptyUtil.isAnyoneEmpty(exchangeBuyAmount, exchangeSellAmount))
            throw new KDBizException(ResManager.loadKDString("外币兑换单反写生命周期操作单时，未传入外币兑换单的买入金额和卖出金额。", "BizBillWriteBackExchangeBillService_0", "tmc-tm-mservice"));

        logger.info("exchangeBuyAmount={}, exchangeSellAmount={}", exchangeBuyAmount, exchangeSellAmount);

        DynamicObject bizBill = getSourBill(applyMap);

        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
        String protectId = protectType.getString("id");

        BigDecimal buyAmount;
        BigDecimal sellAmount;
        DynamicObject buyCurrency;
        DynamicObject sellCurrency;

        // For a swap, bizamt2 is the amount bought in the trade's reccurrency and bizamt1 the
        // amount sold in its currency, whatever the direction.
        if (ProductTypeEnum.SWAP.getId().equals(protectId)){ // 掉期
            buyAmount = bizBill.getBigDecimal("bizamt2");
            sellAmount = bizBill.getBigDecimal("bizamt1");
            buyCurrency = tradeBill.getDynamicObject("reccurrency");
            sellCurrency = tradeBill.getDynamicObject("currency");
        } else {
            String op = bizBill.getString("operate");
            boolean flag = true;
            // 外汇期权：call且卖出，或put且买入时，flag=false
            // 其他：op不含"_f"且卖出，或op含"_f"且买入时，flag=false
            String tradeType = tradeBill.getString("tradetype");
            String dir = tradeBill.getString("tradedirect");
            if(ProductTypeEnum.FOREXOPTION.getId().equals(protectId)){
                if((OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(dir)) ||
                    (OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(dir))){
                    flag = false;
                }
            }else{
                // && binds tighter than ||, so this reads (op has no "_f" and the direction is
                // sell) or ("_f" found after index 0 and the direction is buy); for example, op
                // "x_f" with buy gives flag false.
                if(op.indexOf("_f")<0 && "sell".equals(dir) ||
                    op.indexOf("_f")>0 && "buy".equals(dir)){
                    flag = false;
                }
            }

            // When flag is true, bizamt1 is bought in currency and bizamt2 is sold in
            // sellcurrency; when it is false, both the amounts and the currencies swap sides.
            if (flag) { // value设置在currency
                buyAmount = bizBill.getBigDecimal("bizamt1");
                sellAmount = bizBill.getBigDecimal("bizamt2");
                buyCurrency = tradeBill.getDynamicObject("currency");
                sellCurrency = tradeBill.getDynamicObject("sellcurrency");
            } else { // value设置在sellcurrency
                buyAmount = bizBill.getBigDecimal("bizamt2");
                sellAmount = bizBill.getBigDecimal("bizamt1");
                buyCurrency = tradeBill.getDynamicObject("sellcurrency");
                sellCurrency = tradeBill.getDynamicObject("currency");
            }
        }
        // 币种判断（未传入外币兑换单时只有金额可校验）
        if (applyMap.get("info") != null) {
            DynamicObject buyingCurrency = ((DynamicObject) applyMap.get("info")).getDynamicObject("buyingcurrency");
            DynamicObject sellingCurrency = ((DynamicObject) applyMap.get("info")).getDynamicObject("sellingcurrency");
            // A currency mismatch on either side rejects the exchange bill before any amount is
            // compared.
            if (buyCurrency.getLong("id") != buyingCurrency.getLong("id"))
                throw new KDBizException(ResManager.loadKDString("买入币种需要和上游生命周期单保持一致。", "BizBillWriteBackExchangeBillService_5", "tmc-tm-mservice"));
            if (sellCurrency.getLong("id") != sellingCurrency.getLong("id"))
                throw new KDBizException(ResManager.loadKDString("卖出币种需要和上游生命周期单保持一致。", "BizBillWriteBackExchangeBillService_6", "tmc-tm-mservice"));
        }

        // 精度优化
        int buyAmtPrecision = buyCurrency.getInt("amtprecision");
        // Source amounts are rounded half-up to each currency's amtprecision before the
        // comparison; for example, 100.005 at precision 2 becomes 100.01, so an exchange amount of
        // 100.01 passes.
        buyAmount = buyAmount.setScale(buyAmtPrecision, BigDecimal.ROUND_HALF_UP);
        int sellAmtPrecision = sellCurrency.getInt("amtprecision");
        sellAmount = sellAmount.setScale(sellAmtPrecision, BigDecimal.ROUND_HALF_UP);

        logger.info("buyAmount={}, sellAmount={}", buyAmount, sellAmount);

        // Equal or smaller amounts pass, so partial exchanges are allowed; only a strictly larger
        // amount on either side is rejected.
        if (exchangeBuyAmount.compareTo(buyAmount) > 0)
            throw new KDBizException(ResManager.loadKDString("买入金额不能大于上游生命周期单金额。", "BizBillWriteBackExchangeBillService_1", "tmc-tm-mservice"));
        if (exchangeSellAmount.compareTo(sellAmount) > 0)
            throw new KDBizException(ResManager.loadKDString("卖出金额不能大于上游生命周期单金额。", "BizBillWriteBackExchangeBillService_2", "tmc-tm-mservice"));

        logger.info("外币兑换单防超额校验 end");
    }

    /**
     * 外币兑换单：下游付款单/收款单 => 生命周期单状态=已结清
     */
    private void exchange(Map<String, Object> applyMap) {

        DynamicObject sourBill = getSourBill(applyMap);

        // When no source lifecycle bill is found, the exchange changes nothing.
        if (EmptyUtil.isNoEmpty(sourBill)) {
            boolean canUpdate = true;
            String recBillNo = sourBill.getString("recbillno");
            if (EmptyUtil.isNoEmpty(recBillNo)) {

                // recbillno may hold several bill numbers separated by commas; any receipt bill
                // among them with a status other than D blocks the update, and a number that
                // matches no bill does not block it.
                QFilter recFilter = new QFilter("billstatus","!=", "D");
                if(recBillNo.contains(",")){
                    List<String> recBillNos = Arrays.stream(recBillNo.split(",")).collect(Collectors.toList());
                    recFilter.and("billno","in",recBillNos);
                }else{
                    recFilter.and("billno","=",recBillNo);
                }

                // 不存在收款单或收款单都是已收款，则可以更新
                boolean isRec = TmcDataServiceHelper.exists("cas_recbill", recFilter.toArray());
                if(isRec) {
                    logger.info("存在单据状态非已收款的收款单，不更新生命周期操作单状态");
                    canUpdate = false;
                }
            }

            String payBillNo = sourBill.getString("paybillno");
            // The payment-bill query is skipped once a receipt bill has already blocked the
            // update.
            if (EmptyUtil.isNoEmpty(payBillNo) && canUpdate) {

                QFilter payFilter = new QFilter("billstatus", "!=", "D");
                if(payBillNo.contains(",")){
                    List<String> payBillNos = Arrays.stream(payBillNo.split(",")).collect(Collectors.toList());
                    payFilter.and("billno","in",payBillNos);
                }else{
                    payFilter.and("billno","=",payBillNo);
                }
                // 不存在付款单或付款单都是已付款，则可以更新
                boolean isPay = TmcDataServiceHelper.exists("cas_paybill", payFilter.toArray());
                if(isPay) {
                    logger.info("存在单据状态非已付款的付款单，不更新生命周期操作单状态");
                    canUpdate = false;
                }
            }
            if (canUpdate) {
                sourBill.set("billstatus", TcBillStatusEnum.SETTLE_DONE.getValue());
                saveSourBill(sourBill);
            }
        }
    }

    /**
     * 外币兑换单：取消下游付款单/收款单 => 生命周期单状态=结算中
     */
    private void cancelExchange(Map<String, Object> applyMap) {

        DynamicObject sourBill = getSourBill(applyMap);

        if (EmptyUtil.isNoEmpty(sourBill)) {
            // Cancelling does not check downstream bills; the status is set to settling
            // unconditionally.
            sourBill.set("billstatus", TcBillStatusEnum.SETTLE_ING.getValue());
            saveSourBill(sourBill);
        }
    }

    /**
     * Takes the source id from the exchange bill's sourcebillid, falling back to BOTP links from
     * targetpk (cas_exchangebill to tm_businessbill) and using the first id found, or 0L if there
     * is none.
     */
    private DynamicObject getSourBill(Map<String,Object> applyMap){
        // 外币兑换单上的源单id
        Long sourId = null;
        if (applyMap.get("info") != null && ((DynamicObject)applyMap.get("info")).get("sourcebillid") != null){
            sourId = ((DynamicObject)applyMap.get("info")).getLong("sourcebillid");
            logger.info("applyMap.info.sourceBillId={}", sourId);
        }
        if (EmptyUtil.isEmpty(sourId)) {
            Long targetpk = (Long) applyMap.get("targetpk");
            Long[] sourceBillIds = TmcBotpHelper.getSourceBillIds("cas_exchangebill", targetpk, "tm_businessbill");
            sourId = EmptyUtil.isNoEmpty(sourceBillIds) ? sourceBillIds[0] : 0L;
            logger.info("通过BOTP关联关系获取sourceBillId，exChangeBillId={}，sourceBillId={}", targetpk, sourId);
        }
        QFilter qFilter = new QFilter("id", "=", sourId);
        // Loads only BIZ_BILL_PROPS, so the object saved later carries only these fields.
        return TmcDataServiceHelper.loadSingle("tm_businessbill", String.join(",", BIZ_BILL_PROPS), qFilter.toArray());
    }

    private void saveSourBill(DynamicObject sourBill) {
        // requiresNew commits the lifecycle bill apart from the caller's transaction; on any
        // failure the new transaction is marked for rollback and the error is rethrown to the
        // caller.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] { sourBill });
            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            }
        }

    }
}
