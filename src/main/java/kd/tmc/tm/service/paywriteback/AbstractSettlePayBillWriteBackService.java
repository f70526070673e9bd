/*
 * Base for pay-bill write-back services whose pay bills come from settlement source bills.
 * getSourceBillId resolves which source bill a pay bill belongs to. The refund, renote and
 * chargeback operations, together with their validations, are all rejected through throwNoSupport.
 * Its message names the source bill's entity and the refused operation. Subclasses supply
 * getSourceType, which narrows the BOTP lookup to their own source entity.
 */
package kd.tmc.tm.service.paywriteback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

public abstract class AbstractSettlePayBillWriteBackService extends AbstractPayBillWriteBackService {


    /**
     * Tries three sources in order: the id carried in the write-back info, then the pay bill's
     * stored sourcebillid field, then BOTP links. The first non-empty value wins, and the result
     * may still be empty when all three fail.
     */
    protected Long getSourceBillId(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        Long sourceBillId = payBillInfo.getSourceBillId();
        if (EmptyUtil.isEmpty(sourceBillId)) {
            Long payBillId = payBillInfo.getPayBillId();
            QFilter filter = new QFilter("id", "=", payBillId);
            DynamicObject paybill = QueryServiceHelper.queryOne("cas_paybill", "sourcebillid", new QFilter[] {filter});
            if (paybill != null) {
                sourceBillId = paybill.getLong("sourcebillid");
            }
        }
        // 付款单上没有源单id时，按BOTP关联关系取源单
        if (EmptyUtil.isEmpty(sourceBillId)) {
            Long payBillId = payBillInfo.getPayBillId();
            String sourceType = getSourceType();
            Long[] sourceBillIds = TmcBotpHelper.getSourceBillIds("cas_paybill", payBillId, sourceType);
            if (sourceBillIds != null && sourceBillIds.length > 0) {
                // When BOTP links the pay bill to several source bills of this type, only the
                // first id is used.
                sourceBillId = sourceBillIds[0];
            }
        }
        return sourceBillId;
    }

    @Override
    protected void doCancelRefundExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        throwNoSupport(param, sourceBill, PayBillWriteBackOperateEnum.CANCELREFUND.getName());
    }

    @Override
    protected void doCancelRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        throwNoSupport(param, sourceBill, PayBillWriteBackOperateEnum.CANCELRENOTE.getName());
    }

    @Override
    protected void doRefundExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        throwNoSupport(param, sourceBill, PayBillWriteBackOperateEnum.REFUND.getName());
    }

    @Override
    protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        throwNoSupport(param, sourceBill, PayBillWriteBackOperateEnum.RENOTE.getName());
    }

    @Override
    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        throwNoSupport(param, sourceBill, PayBillWriteBackOperateEnum.CHARGEBACK.getName());
    }

    /**
     * Validation and execution of chargeback both use the CHARGEBACK name, so the user gets the
     * same refusal at either stage.
     */
    @Override
    protected void doChargeBackValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        throwNoSupport(param, sourceBill, PayBillWriteBackOperateEnum.CHARGEBACK.getName());
    }

    @Override
    protected void doRenoteValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        throwNoSupport(param, sourceBill, PayBillWriteBackOperateEnum.RENOTE.getName());
    }

    @Override
    protected void doRefundValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        throwNoSupport(param, sourceBill, PayBillWriteBackOperateEnum.REFUND.getName());
    }

    /**
     * Always throws; param is not used in the message, which is built from the source bill's
     * display name and op.
     */
    private void throwNoSupport(PayBillWriteBackParam param, DynamicObject sourceBill, String op) {
        throw new KDBizException(
                String.format(ResManager.loadKDString("%1$s单据生成的付款单，不支持%2$s。", "AbstractSettlePayBillWriteBackService_0",
                        "tmc-tm-mservice", new Object[0]), getDisplayName(sourceBill), op));
    }

    /**
     * Entity key of the source bill type, passed to the BOTP lookup in getSourceBillId.
     */
    protected abstract String getSourceType();
    /**
     * Falls back to the entity's internal name when no display name is set; otherwise the display
     * name's locale value is used.
     */
    private String getDisplayName(DynamicObject sourceBill) {
        return (sourceBill.getDataEntityType().getDisplayName() == null)
                ? sourceBill.getDataEntityType().getName()
                : sourceBill.getDataEntityType().getDisplayName().getLocaleValue();
    }
}
