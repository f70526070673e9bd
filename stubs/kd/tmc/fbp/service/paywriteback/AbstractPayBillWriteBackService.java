package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Stand-in for the kd.tmc.fbp library's pay write-back template: loads the source bill of the pay bill and
 * hands the operate to the matching do-method. The validates check the pay bill's currency and amount
 * against the source bill; pay locks the amount on the source bill and cancelpay frees it.
 */
public abstract class AbstractPayBillWriteBackService {

    public void execute(PayBillWriteBackParam param) {
        DynamicObject sourceBill = getSourceBill(param.getPayBill());
        switch (param.getOperate()) {
            case "saveValidate":
                doSaveValidateExecute(param, sourceBill);
                break;
            case "submitValidate":
                doSubmitValidateExecute(param, sourceBill);
                break;
            case "payValidate":
                doPayValidateExecute(param, sourceBill);
                break;
            case "pay":
                doPayExecute(param, sourceBill);
                break;
            case "cancelpay":
                doCancelPayExecute(param, sourceBill);
                break;
            case "refund":
                doRefundExecute(param, sourceBill);
                break;
            case "cancelrefund":
                doCancelRefundExecute(param, sourceBill);
                break;
            case "renote":
                doRenoteExecute(param, sourceBill);
                break;
            case "cancelrenote":
                doCancelRenoteExecute(param, sourceBill);
                break;
            case "chargeback":
                doChargebackExecute(param, sourceBill);
                break;
            case "chargebackValidate":
                doChargeBackValidateExecute(param, sourceBill);
                break;
            case "renoteValidate":
                doRenoteValidateExecute(param, sourceBill);
                break;
            case "refundValidate":
                doRefundValidateExecute(param, sourceBill);
                break;
            default:
                break;
        }
    }

    protected abstract DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo);

    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillPayAmount(DynamicObject sourceBill);

    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkPayBill(param, sourceBill);
    }

    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkPayBill(param, sourceBill);
    }

    protected void doPayValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkPayBill(param, sourceBill);
    }

    /** 付款：源单锁定付款金额，并记下付款单编号 */
    protected void doPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        String payBillNos = sourceBill.getString("paybillno");
        sourceBill.set("lockpayamt", sourceBill.getBigDecimal("lockpayamt").add(payBill.getAmount()));
        sourceBill.set("paybillno", EmptyUtil.isEmpty(payBillNos) ? payBill.getPayBillNo() : payBillNos + "," + payBill.getPayBillNo());
        SaveServiceHelper.save(new DynamicObject[]{sourceBill});
    }

    /** 取消付款：释放锁定金额，去掉付款单编号 */
    protected void doCancelPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        String payBillNos = sourceBill.getString("paybillno");
        sourceBill.set("lockpayamt", sourceBill.getBigDecimal("lockpayamt").subtract(payBill.getAmount()));
        sourceBill.set("paybillno", payBillNos == null ? null : Arrays.stream(payBillNos.split(","))
                .filter(no -> !no.equals(payBill.getPayBillNo())).collect(Collectors.joining(",")));
        SaveServiceHelper.save(new DynamicObject[]{sourceBill});
    }

    protected abstract void doRefundExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doCancelRefundExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doCancelRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doChargeBackValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doRenoteValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doRefundValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    /** 付款单币种须与源单一致，已锁定金额加本次付款金额不能超过源单可付金额 */
    protected void checkPayBill(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        if (!getSourceBillCurrencyId(sourceBill).equals(payBill.getCurrencypk())) {
            throw new KDBizException(ResManager.loadKDString("付款币种需要和源单币种保持一致。",
                    "AbstractPayBillWriteBackService_0", "tmc-fbp-business"));
        }
        if (sourceBill.getBigDecimal("lockpayamt").add(payBill.getAmount()).compareTo(getSourceBillPayAmount(sourceBill)) > 0) {
            throw new KDBizException(ResManager.loadKDString("付款金额不能大于源单可付金额。",
                    "AbstractPayBillWriteBackService_1", "tmc-fbp-business"));
        }
    }
}
