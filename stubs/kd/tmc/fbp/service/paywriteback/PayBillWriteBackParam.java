package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

/**
 * Stand-in for the kd.tmc.fbp library's PayBillWriteBackParam: what the pay bill app hands to a pay
 * write-back service, the operate and the pay bill.
 */
public class PayBillWriteBackParam {

    private String operate;
    private PayBillInfo payBill;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public PayBillInfo getPayBill() {
        return payBill;
    }

    public void setPayBill(PayBillInfo payBill) {
        this.payBill = payBill;
    }

    public static class PayBillInfo {

        private Long payBillId;
        private String payBillNo;
        private Long sourceBillId;
        private Long currencypk;
        private BigDecimal amount;
        private boolean diffCur;
        private String settleTag;

        public Long getPayBillId() {
            return payBillId;
        }

        public void setPayBillId(Long payBillId) {
            this.payBillId = payBillId;
        }

        public String getPayBillNo() {
            return payBillNo;
        }

        public void setPayBillNo(String payBillNo) {
            this.payBillNo = payBillNo;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public void setSourceBillId(Long sourceBillId) {
            this.sourceBillId = sourceBillId;
        }

        public Long getCurrencypk() {
            return currencypk;
        }

        public void setCurrencypk(Long currencypk) {
            this.currencypk = currencypk;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public boolean isDiffCur() {
            return diffCur;
        }

        public void setDiffCur(boolean diffCur) {
            this.diffCur = diffCur;
        }

        public String getSettleTag() {
            return settleTag;
        }

        public void setSettleTag(String settleTag) {
            this.settleTag = settleTag;
        }
    }
}
