/*
 * Handles pay-bill write-back for business bills (tm_businessbill). The submit, save and pay
 * validation hooks all run validate, which fills in a missing settle tag from the stored pay bill,
 * blocks a second exchange bill during save or submit validation, and then checks the amount cap
 * and the currency. The pay hook marks the business bill settle-done only when none of the
 * receipt, pay or exchange bills listed on it is still open. The cancel-pay hook moves the bill
 * back to settling. Both status changes are saved in their own new transaction.
 */
package kd.tmc.tm.service.paywriteback;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.tm.business.service.bizbill.BizBillWriteBackPayHelper;
import kd.tmc.tm.common.enums.SettleTagEnum;

import org.apache.commons.lang3.tuple.Pair;

public class BizBillWriteBackPayService extends AbstractSettlePayBillWriteBackService {

    private static final Log logger = LogFactory.getLog(BizBillWriteBackPayService.class);

    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        // Loads only the properties listed in BIZ_BILL_PROPS. Every field read later, such as
        // recbillno, paybillno, exchangebillno, billstatus, tradebill and the amount and currency
        // columns picked by settle tag, has to be in that list.
        return BusinessDataServiceHelper.loadSingle("tm_businessbill",
                String.join(",", BizBillWriteBackPayHelper.BIZ_BILL_PROPS),
                new QFilter("id", "=", payBillInfo.getSourceBillId()).toArray());
    }

    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // Returns null; for this source type, the currency to compare is picked per settle tag
        // inside amtAndCurrencyValidate.
        return null;
    }

    @Override
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        // Returns null; the amount cap is computed inside amtAndCurrencyValidate from the column
        // picked by settle tag.
        return null;
    }

    @Override
    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        validate(param, sourceBill);
    }

    @Override
    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        validate(param, sourceBill);
    }

    @Override
    protected void doPayValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        validate(param, sourceBill);

    }

    @Override
    protected void doCancelPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        this.cancelPaySynPayInfo(param, sourceBill);
    }

    @Override
    protected void doPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        this.paySynPayInfo(param, sourceBill);
    }

    private void amtAndCurrencyValidate(PayBillWriteBackParam param, DynamicObject bizBill) {
        logger.info("防超额校验和币种校验 start");
        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        long payBillCurrencyId = payBillInfo.getCurrencypk();
        Long payBillId = payBillInfo.getPayBillId();
        long sourceBillId = payBillInfo.getSourceBillId();
        BigDecimal actPayAmt = payBillInfo.getAmount();
        boolean isDiffCur = payBillInfo.isDiffCur();
        // 结算标识
        String settleTag = payBillInfo.getSettleTag();

        // An empty settle tag skips both the amount check and the currency check. validate runs
        // ensureSettleTag first, so this case only happens when the stored pay bill has no tag
        // either.
        if (EmptyUtil.isEmpty(settleTag)) {
            return;
        }

        logger.info("payBillCurrencyId={}, payBillId={}, settleTag={}, sourceBillId={}, actPayAmt={}", payBillCurrencyId, payBillId, settleTag, sourceBillId, actPayAmt);

        // Only the first column pair returned by the helper is used; any further pairs are
        // ignored.
        Pair<String, String> amtAndCurrencyColName = BizBillWriteBackPayHelper.getAmtAndCurrencyColName(bizBill, settleTag).get(0);
        String payAmtColumn = amtAndCurrencyColName.getKey();
        String payCurrencyColumn = amtAndCurrencyColName.getValue();
        logger.info("payAmtColumn={}, payCurrencyColumn={}", payAmtColumn, payCurrencyColumn);

        long bizBillCurrencyId;
        int amtPrecision;
        // The currency and sellcurrency columns are read from the linked trade bill, while every
        // other column name is read from the business bill itself.
        if ("currency".equals(payCurrencyColumn) || "sellcurrency".equals(payCurrencyColumn)) {
            bizBillCurrencyId = bizBill.getDynamicObject("tradebill").getDynamicObject(payCurrencyColumn).getLong("id");
            amtPrecision = bizBill.getDynamicObject("tradebill").getDynamicObject(payCurrencyColumn).getInt("amtprecision");
        } else {
            bizBillCurrencyId = bizBill.getDynamicObject(payCurrencyColumn).getLong("id");
            amtPrecision = bizBill.getDynamicObject(payCurrencyColumn).getInt("amtprecision");
        }

        BigDecimal sourceBillLockPayAmount = getSourceBillLockPayAmount(sourceBillId, payBillId, settleTag);
        // The cap is the absolute value of the bill amount, rounded to the currency precision. For
        // example, -1000.004 with precision 2 becomes 1000.00.
        BigDecimal amt = bizBill.getBigDecimal(payAmtColumn).abs().setScale(amtPrecision, RoundingMode.HALF_UP);

        logger.info("sourceBillLockPayAmount={}, actPayAmt={}, amt={}", sourceBillLockPayAmount, actPayAmt, amt);

        // The amount already taken by other pay bills plus this payment may equal the cap but not
        // exceed it. For example, with a cap of 1000.00 and 600 already taken, paying 400 passes
        // and paying 500 (total 1100) throws.
        if (sourceBillLockPayAmount.add(actPayAmt).compareTo(amt) > 0) {
            if (isDiffCur) {
                throw new KDBizException(ResManager.loadKDString("收款金额/付款金额不能大于上游生命周期单金额。", "BizBillWriteBackPayService_4", "tmc-tm-mservice", new Object[0]));
            }
            throw new KDBizException(ResManager.loadKDString("付款金额不能大于上游生命周期单金额。", "BizBillWriteBackPayService_2", "tmc-tm-mservice", new Object[0]));
        }

        logger.info("payBillCurrencyId={}, bizBillCurrencyId={}", payBillCurrencyId, bizBillCurrencyId);
        // 异币别付款允许币种不同
        if (payBillCurrencyId != bizBillCurrencyId && !isDiffCur) {
            throw new KDBizException(ResManager.loadKDString("付款币种需要和上游生命周期单保持一致。", "BizBillWriteBackPayService_3", "tmc-tm-mservice", new Object[0]));
        }

        logger.info("防超额校验和币种校验 end");
    }

    /**
     * Sums actpayamt over the downstream cas_paybill bills linked to the business bill, leaving
     * out the pay bill being written back. It returns zero when there are no such bills.
     */
    protected BigDecimal getSourceBillLockPayAmount(Object bizBillId, Long payBillId, String settleTag) {
        // 在源单对应的目标付款单
        Long[] targetBillIds = TmcBotpHelper.getTargetBillIds("tm_businessbill", bizBillId, "cas_paybill");
        if (EmptyUtil.isEmpty(targetBillIds)) {
            return BigDecimal.ZERO;
        }

        // Leaving out the current pay bill stops a repeated validation of the same bill from
        // counting its own amount twice. payBillId must not be null here, because it is unboxed.
        targetBillIds = Arrays.stream(targetBillIds).filter(targetBillId -> targetBillId.longValue() != payBillId.longValue()).toArray(Long[]::new);
        logger.info("targetBillIds size = {}", targetBillIds.length);
        if (EmptyUtil.isEmpty(targetBillIds)) {
            return BigDecimal.ZERO;
        }

        // 查询付款单锁定金额
        QFilter filter = new QFilter("id", "in", targetBillIds)
                .and(new QFilter("settletag", "=", settleTag).or(QFilter.isNull("settletag")));
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "actpayamt", filter.toArray());
        return payBills.stream().map(p -> p.getBigDecimal("actpayamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private void paySynPayInfo(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ensureSettleTag(param);

        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        //当前付款单编号
        String curBillNo = payBillInfo.getPayBillNo();

        // A null source bill leaves nothing to update.
        if (EmptyUtil.isNoEmpty(sourceBill)) {
            boolean canUpdate = true;
            //收款单编号
            String recBillNo = sourceBill.getString("recbillno");
            if (EmptyUtil.isNoEmpty(recBillNo)) {
                // Any receipt bill whose status is not D blocks the update. recbillno may hold
                // several numbers separated by commas.
                QFilter recFilter = new QFilter("billstatus", "!=", "D");
                if (recBillNo.contains(",")) {
                    List<String> recBillNos = Arrays.stream(recBillNo.split(",")).collect(Collectors.toList());
                    recFilter.and("billno", "in", recBillNos);
                } else {
                    recFilter.and("billno", "=", recBillNo);
                }
                boolean isRec = TmcDataServiceHelper.exists("cas_recbill", recFilter.toArray());
                if (isRec) {
                    canUpdate = false;
                }
            }

            //付款单编号
            String payBillNo = sourceBill.getString("paybillno");
            if (EmptyUtil.isNoEmpty(payBillNo) && canUpdate) {
                QFilter payFilter = new QFilter("billstatus", "!=", "D");
                // A single pay bill number is not queried at all; only a comma-separated list is
                // checked, with the current bill's number removed from it.
                if (payBillNo.contains(",")) {
                    List<String> payBillNos = Arrays.stream(payBillNo.split(",")).filter(s -> !curBillNo.equals(s)).collect(Collectors.toList());
                    payFilter.and("billno", "in", payBillNos);
                    boolean isPay = TmcDataServiceHelper.exists("cas_paybill", payFilter.toArray());
                    if (isPay) {
                        canUpdate = false;
                    }
                }
            }

            //外币兑换单编号
            String exchangeBillNo = sourceBill.getString("exchangebillno");
            if (EmptyUtil.isNoEmpty(exchangeBillNo) && canUpdate) {
                // An exchange bill whose status is not F blocks the update.
                QFilter filter = new QFilter("billstatus", "!=", "F")
                        .and("billno", "=", exchangeBillNo);
                if (TmcDataServiceHelper.exists("cas_exchangebill", filter.toArray()))
                    canUpdate = false;
            }
            if (canUpdate) {
                // Reached only when none of the three lookups found an open bill.
                sourceBill.set("billstatus", TcBillStatusEnum.SETTLE_DONE.getValue());
                this.saveSourBill(sourceBill);
            }
        }
    }

    private void cancelPaySynPayInfo(PayBillWriteBackParam param, DynamicObject sourceBill) {

        // The status reset is unconditional; it does not look at other downstream bills.
        if (EmptyUtil.isNoEmpty(sourceBill)) {
            //单据状态回到结算中
            sourceBill.set("billstatus", TcBillStatusEnum.SETTLE_ING.getValue());
            this.saveSourBill(sourceBill);
        }

    }

    private void saveSourBill(DynamicObject sourBill) {
        //在独立事务中保存源单，失败时回滚
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{sourBill});
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private void validate(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // ensureSettleTag has to run first, because both later checks read the settle tag it may
        // fill in.
        ensureSettleTag(param);
        repeatValidate(param, sourceBill);
        amtAndCurrencyValidate(param, sourceBill);
    }

    //结算标识为空时从付款单补全
    private void ensureSettleTag(PayBillWriteBackParam param) {
        PayBillWriteBackParam.PayBillInfo paybillInfo = param.getPayBill();
        // Writes the tag back into the shared PayBillInfo, so every later step in the same call
        // sees the filled value.
        if (EmptyUtil.isEmpty(paybillInfo.getSettleTag())) {
            DynamicObject payBill = QueryServiceHelper.queryOne("cas_paybill", "settletag",
                    new QFilter("id", "=", paybillInfo.getPayBillId()).toArray());
            paybillInfo.setSettleTag(payBill.getString("settletag"));
        }
    }

    private void repeatValidate(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo paybillInfo = param.getPayBill();
        // Runs only for the saveValidate and submitValidate operations; pay validation skips the
        // duplicate check.
        if ("saveValidate".equals(param.getOperate()) || "submitValidate".equals(param.getOperate())) {
            Long payBillId = paybillInfo.getPayBillId();
            Long sourceBillId = paybillInfo.getSourceBillId();
            String settleTag = paybillInfo.getSettleTag();
            // Applies only when the settle tag is empty or equals the NON_PL value.
            if (EmptyUtil.isEmpty(settleTag) || SettleTagEnum.NON_PL.getValue().equals(settleTag)) {
                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("tm_businessbill", new Long[]{sourceBillId});
                HashSet<Long> exchangebills = null;
                if (botpMap.containsKey("cas_exchangebill")) {
                    exchangebills = botpMap.get("cas_exchangebill");
                    //判断排除当前付款单生成的外币兑换单
                    exchangebills.remove(payBillId);
                }

                // Throws if any exchange bill id remains after the current pay bill's id has been
                // removed.
                if (EmptyUtil.isNoEmpty(exchangebills)) {
                    throw new KDBizException(ResManager.loadKDString("下游已经存在外币兑换单，不允许再次生成。", "RateSwapGenExchangeBillOpValidator_0", "tmc-tm-business", new Object[0]));
                }
            }

        }
    }

    @Override
    protected String getSourceType() {
        return "tm_businessbill";
    }
}
