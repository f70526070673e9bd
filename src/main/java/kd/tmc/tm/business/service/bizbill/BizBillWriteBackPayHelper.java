/*
 * Picks which lifecycle-bill amount and currency columns a payment bill pays when writing back a
 * payment. BIZ_BILL_PROPS lists the lifecycle-bill fields the write-back reads.
 * getAmtAndCurrencyColName returns a single (amount column, currency column) pair. It uses the
 * profit-and-loss columns unless the settle tag marks principal. For principal it uses the sold
 * side, decided from the trade bill's product type, option type and trade direction, plus the
 * bill's operation code.
 */
package kd.tmc.tm.business.service.bizbill;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.tm.common.enums.SettleTagEnum;

/**
 * 金融交易生命周期单【付款反写】辅助
 */
public class BizBillWriteBackPayHelper {

    /** 付款反写读取的生命周期单字段 */
    public static final String[] BIZ_BILL_PROPS = new String[]{"id", "billstatus", "tradebill", "operate", "bizamt1", "bizamt2",
            "plamt", "plcurrency", "recbillno", "paybillno", "exchangebillno"};

    /**
     * 付款单所付的(金额列, 币种列)，第一个为准。
     * 本金：生命周期单卖出的一方（规则同外币兑换单防超额校验）；损益：生命周期单上的损益金额和币种。
     */
    public static List<Pair<String, String>> getAmtAndCurrencyColName(DynamicObject bizBill, String settleTag) {
        // Any tag other than NON_PL, including null, settles profit and loss, so plamt and
        // plcurrency are paid.
        if (!SettleTagEnum.NON_PL.getValue().equals(settleTag)) {
            return Collections.singletonList(Pair.of("plamt", "plcurrency"));
        }
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        String protectId = tradeBill.getDynamicObject("protecttype").getString("id");
        // Swaps take bizamt1 in currency whatever the direction.
        if (ProductTypeEnum.SWAP.getId().equals(protectId)) {
            return Collections.singletonList(Pair.of("bizamt1", "currency"));
        }
        // 买入币种为currency时卖出sellcurrency：外汇期权看call且卖出、put且买入，其他看op是否含"_f"与方向
        String tradeType = tradeBill.getString("tradetype");
        String dir = tradeBill.getString("tradedirect");
        boolean buyCurrency;
        // A sold call or a bought put makes buyCurrency false, so bizamt1/currency is paid; for
        // example, a call with direction sell gives ("bizamt1", "currency").
        if (ProductTypeEnum.FOREXOPTION.getId().equals(protectId)) {
            buyCurrency = !(OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(dir)
                    || OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(dir));
        } else {
            String op = bizBill.getString("operate");
            // A "_f" found after the first character of operate flips the direction test: no "_f"
            // with sell, or "_f" with buy, gives bizamt1/currency, and other cases give
            // bizamt2/sellcurrency.
            buyCurrency = !(op.indexOf("_f") < 0 && TradeDirectionEnum.sell.getValue().equals(dir)
                    || op.indexOf("_f") > 0 && TradeDirectionEnum.buy.getValue().equals(dir));
        }
        return Collections.singletonList(buyCurrency ? Pair.of("bizamt2", "sellcurrency") : Pair.of("bizamt1", "currency"));
    }
}
