/*
 * Updates the source lifecycle bill when a receipt bill is received or its receipt is cancelled,
 * choosing the action from the "operation" key of the first map passed in. Receiving loads the
 * receipt bill by targetpk and finds its source tm_businessbill. It then marks that bill
 * settle-done only if no linked payment bill or other linked receipt bill has a status other than
 * D and the linked exchange bill has status F. Cancelling sets the source bill back to settling,
 * and each change is saved in a new transaction.
 */
package kd.tmc.tm.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 金融交易生命周期处理【反写服务】
 *   1.收款单收款/取消收款：修改金融交易生命周期状态
 */
public class BizBillWriteBackRecService {

    /**
     * The action key here is "operation", not "operate"; any value other than the two below does
     * nothing.
     */
    public void execute(Object params) {
        List<Map<String,Object>> disposeData = (List) params;
        Map<String,Object> applyMap = disposeData.get(0);
        String operate = applyMap.get("operation").toString();

        switch(operate){
            case "receive":
                recSynRecInfo(applyMap);
                break;
            case "cancelreceive":
                cancelRecSynRecInfo(applyMap);
                break;
            default:break;
        }
    }

    /**
     * 收款单收款：下游付款单/收款单/外币兑换单 => 生命周期单状态=已结清
     */
    private void recSynRecInfo(Map<String, Object> applyMap) {

        Long targetpk = (Long) applyMap.get("targetpk");
        DynamicObject recData = TmcDataServiceHelper.loadSingle(targetpk, "cas_recbill");
        // This receipt's own number is later excluded from the receipt check, because it is the
        // bill now being received.
        String curBillNo = recData.getString("billno");

        DynamicObject sourBill = getSourBill(recData);

        if (EmptyUtil.isNoEmpty(sourBill)) {
            boolean canUpdate = true;
            String payBillNo = sourBill.getString("paybillno");
            if (EmptyUtil.isNoEmpty(payBillNo)) {

                // Any linked payment bill whose status is not D blocks the update.
                QFilter payFilter = new QFilter("billstatus", "!=", "D");
                if(payBillNo.contains(",")){
                    List<String> payBillNos = Arrays.stream(payBillNo.split(",")).collect(Collectors.toList());
                    payFilter.and("billno","in",payBillNos);
                }else{
                    payFilter.and("billno","=",payBillNo);
                }
                // 存在非已付款的付款单，不更新
                boolean isPay = TmcDataServiceHelper.exists("cas_paybill", payFilter.toArray());
                if(isPay) {
                    canUpdate = false;
                }
            }

            String recBillNo = sourBill.getString("recbillno");
            if (EmptyUtil.isNoEmpty(recBillNo) && canUpdate) {

                QFilter recFilter = new QFilter("billstatus","!=", "D");
                if(recBillNo.contains(",")){
                    // The receipt check runs only when recbillno lists several numbers; the
                    // current bill's number is filtered out first, so only the other receipts can
                    // block.
                    List<String> recBillNos = Arrays.stream(recBillNo.split(",")).filter(s -> !curBillNo.equals(s)).collect(Collectors.toList());
                    recFilter.and("billno","in",recBillNos);
                    // 存在非已收款的非本单号收款单，不更新
                    boolean isRec = TmcDataServiceHelper.exists("cas_recbill", recFilter.toArray());
                    if(isRec) {
                        canUpdate = false;
                    }
                }
            }
            String exchangeBillNo = sourBill.getString("exchangebillno");
            if (EmptyUtil.isNoEmpty(exchangeBillNo) && canUpdate) {
                // 存在状态不为F的外币兑换单，不更新
                QFilter filter = new QFilter("billstatus","!=", "F").and("billno","=", exchangeBillNo);
                boolean isExchange = TmcDataServiceHelper.exists("cas_exchangebill", filter.toArray());
                if(isExchange) {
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
     * 收款单取消收款 => 生命周期单状态=结算中
     */
    private void cancelRecSynRecInfo(Map<String, Object> applyMap) {

        Long targetpk = (Long) applyMap.get("targetpk");
        DynamicObject recData = TmcDataServiceHelper.loadSingle(targetpk, "cas_recbill");
        DynamicObject sourBill = getSourBill(recData);

        // When no source bill is found, nothing is changed; otherwise the status goes back to
        // settling without checking other downstream bills.
        if (EmptyUtil.isNoEmpty(sourBill)) {
            sourBill.set("billstatus", TcBillStatusEnum.SETTLE_ING.getValue());
            saveSourBill(sourBill);
        }
    }

    private DynamicObject getSourBill(DynamicObject recData){
        // The source id comes only from the receipt's sourcebillid, with no BOTP fallback.
        Long sourId = recData.getLong("sourcebillid");
        QFilter qFilter = new QFilter("id", "=", sourId);
        return TmcDataServiceHelper.loadSingle("tm_businessbill", "id,recbillno,paybillno,exchangebillno,billstatus", qFilter.toArray());
    }

    private void saveSourBill(DynamicObject sourBill) {
        // The save commits in its own transaction; on failure it is marked for rollback and the
        // error is rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{sourBill});
            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            }
        }

    }
}
