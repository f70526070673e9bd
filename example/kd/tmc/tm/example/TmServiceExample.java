/*
 * Runs the treasury write-back services once each from a main method and prints one line per step.
 * Bills are built by save, linked and bizBill, which set properties from name, value pairs and
 * save them. Every scenario reuses the USD and CNY currencies saved when the class loads. Steps
 * that may be refused go through check, which turns a KDBizException into text, and status reloads
 * the life-cycle bill to report its state. The last part fills tables through SQL on the TC route
 * and prints each upgrade service's result with the rows it left.
 */
package kd.tmc.tm.example;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.tm.common.enums.SettleTagEnum;
import kd.tmc.tm.service.BizBillWriteBackExchangeBillService;
import kd.tmc.tm.service.BizBillWriteBackRecService;
import kd.tmc.tm.service.RateSwapExchangeBillWriteBackService;
import kd.tmc.tm.service.paywriteback.BizBillWriteBackPayService;
import kd.tmc.tm.service.paywriteback.ForexOptionPaybillWriteBackService;
import kd.tmc.tm.service.paywriteback.RateSwapPaybillWriteBackService;
import kd.tmc.tm.service.paywriteback.StructDepositPaybillWriteBackService;
import kd.tmc.tm.service.upgrade.DataUpgradeService;
import kd.tmc.tm.service.upgrade.LimitDataUpgradeService;
import kd.tmc.tm.service.upgrade.PlInfoModifyAuthUpgradeService;
import kd.tmc.tm.service.upgrade.PlProvisionModifyAuthUpgradeService;

/**
 * 示例：代替平台保存几张单据，像收付款、外币兑换和升级工具那样调用各服务，打印结果。
 */
public class TmServiceExample {

    /**
     * Saved during class initialization, before main runs, so bizBill, payBill and every step in
     * main can reference both currencies; both carry amtprecision 2.
     */
    private static final DynamicObject USD = save("bd_currency", "number", "USD", "amtprecision", 2);
    private static final DynamicObject CNY = save("bd_currency", "number", "CNY", "amtprecision", 2);

    public static void main(String[] args) {
        // 收款单收款/取消收款
        DynamicObject recBill = save("cas_recbill", "billno", "REC-1", "billstatus", "D");
        // The receipt is saved first so the life-cycle bill can name it by its number REC-1; the
        // link back from the receipt is set and saved afterwards, because the life-cycle bill's id
        // only exists once bizBill has saved it.
        DynamicObject bizBill = bizBill("recbillno", "REC-1");
        recBill.set("sourcebillid", bizBill.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{recBill});
        // Receipt apply maps are keyed by operation, while the exchange maps below use operate;
        // targetpk carries the receipt's id.
        new BizBillWriteBackRecService().execute(List.of(Map.of("operation", "receive", "targetpk", recBill.getLong("id"))));
        print("receipt, receive", status(bizBill));
        new BizBillWriteBackRecService().execute(List.of(Map.of("operation", "cancelreceive", "targetpk", recBill.getLong("id"))));
        print("receipt, cancelreceive", status(bizBill));

        // 外币兑换单保存校验；兑换/取消兑换
        bizBill = bizBill();
        // Buys 100 USD and sells 700 CNY, the same amounts as the life-cycle bill, so this is the
        // in-range case.
        DynamicObject exchangeBill = linked("cas_exchangebill", bizBill, "buyingcurrency", USD, "buyamount", amt(100),
                "sellingcurrency", CNY, "sellamount", amt(700));
        print("exchange bill, saveValidate", check(() -> exchange("saveValidate", exchangeBill)));
        // A second exchange bill under the same life-cycle bill, selling 800 against the 700 it
        // holds, so the checks can object both to an existing downstream bill and to the amount.
        DynamicObject secondExchangeBill = linked("cas_exchangebill", bizBill, "buyingcurrency", USD, "buyamount", amt(100),
                "sellingcurrency", CNY, "sellamount", amt(800));
        print("exchange bill, saveValidate a second one", check(() -> exchange("saveValidate", secondExchangeBill)));
        print("exchange bill, exchangeValidate selling 800 of 700", check(() -> exchange("exchangeValidate", secondExchangeBill)));
        // Not wrapped in check, so a refusal here ends main with the exception.
        exchange("exchange", exchangeBill);
        print("exchange bill, exchange", status(bizBill));
        // Only the target id is passed, with no info entry, so the service has to reach the
        // life-cycle bill through the exchange bill's saved link.
        new BizBillWriteBackExchangeBillService().execute(List.of(Map.of("operate", "cancelexchange", "targetpk", exchangeBill.getLong("id"))));
        print("exchange bill, cancelexchange by the link only", status(bizBill));

        // 外币兑换单校验利率互换
        DynamicObject rateSwap = save("tm_rateswap", "billno", "SWAP-1", "initexamount", amt(100), "recinitexamount", amt(700),
                "currency", USD, "reccurrency", CNY, "rateswaptype", "currency", "initpriextype", "actual");
        // Buying 120 USD exceeds the swap's 100, so saveValidate is expected to be refused.
        DynamicObject swapExchangeBill = linked("cas_exchangebill", rateSwap, "buyingcurrency", USD, "buyamount", amt(120),
                "sellingcurrency", CNY, "sellamount", amt(700));
        print("rate swap exchange bill, saveValidate buying 120 of 100", check(() -> new RateSwapExchangeBillWriteBackService()
                .execute(List.of(Map.of("operate", "saveValidate", "info", swapExchangeBill)))));

        // 生命周期单付款
        DynamicObject payBizBill = bizBill("paybillno", "PAY-1");
        // Paying 700 CNY matches the 700 CNY the life-cycle bill sells, which saveValidate
        // measures the pay bill against.
        PayBillWriteBackParam.PayBillInfo payBill = payBill(payBizBill, "PAY-1", CNY, 700);
        print("life-cycle pay bill, saveValidate", check(() -> pay(new BizBillWriteBackPayService(), "saveValidate", payBill)));
        pay(new BizBillWriteBackPayService(), "pay", payBill);
        print("life-cycle pay bill, pay", status(payBizBill));
        // The tests expect refund to be refused for pay bills drawn from tm_businessbill, so check
        // reports it as refused.
        print("life-cycle pay bill, refund", check(() -> pay(new BizBillWriteBackPayService(), "refund", payBill)));

        // 外汇期权、利率互换、结构性存款付款
        DynamicObject option = save("tm_forex_options", "billno", "OPT-1", "buysettleamt", amt(-300), "premiumcurrency", USD);
        pay(new ForexOptionPaybillWriteBackService(), "pay", payBill(option, "PAY-2", USD, 300));
        // Reloaded by id so the printed lockpayamt is the stored value after pay.
        print("forex option pay bill, locked premium", TmcDataServiceHelper.loadSingle(option.getLong("id"), "tm_forex_options").get("lockpayamt"));
        // This pay bill sits under the same swap that already has swapExchangeBill downstream,
        // which payValidate is expected to object to.
        PayBillWriteBackParam.PayBillInfo swapPayBill = payBill(rateSwap, "PAY-3", CNY, 700);
        print("rate swap pay bill, payValidate with an exchange bill downstream", check(() -> pay(new RateSwapPaybillWriteBackService(), "payValidate", swapPayBill)));
        // A deposit of 1000 CNY of which 400 is paid, so the printout shows the locked amount and
        // the pay bill numbers held on it.
        DynamicObject deposit = save("tm_structdeposit", "billno", "SD-1", "amount", amt(1000), "currency", CNY);
        pay(new StructDepositPaybillWriteBackService(), "pay", payBill(deposit, "PAY-4", CNY, 400));
        DynamicObject paidDeposit = TmcDataServiceHelper.loadSingle(deposit.getLong("id"), "tm_structdeposit");
        print("structured deposit pay bill, locked amount and pay bills", paidDeposit.get("lockpayamt") + " " + paidDeposit.get("paybillno"));

        // 升级服务：旧数据在替身数据库中
        sql("RUNSCRIPT FROM 'classpath:/tmc_tm_schema.sql'");
        // Combination trade 1 holds forex and forex options rows and trade 2 holds rate swap and
        // forex rows, so the printed fvariety can be compared for two different mixes.
        sql("insert into t_tm_combtrade(fid) values (1), (2)");
        sql("insert into t_tm_combtrade_info values (1, 'tm_forex'), (1, 'tm_forex_options'), (2, 'tm_rateswap'), (2, 'tm_forex')");
        // A limit of 1000 in currency 1 with nothing used and 1000 remaining; note 100 below
        // carries this limit's id 10 as its last value.
        sql("insert into t_tm_reqlimit(fid, fbillno, fbillstatus, fvalistdate, fvalienddate, fcurrencyid, fapplylimit, fuseamt, fremainamt)"
                + " values (10, 'LIMIT-1', 'C', DATE '2024-01-15', DATE '2025-03-20', 1, 1000, 0, 1000)");
        sql("insert into t_tm_reqnote values (100, 'NOTE-1', " + ProductTypeEnum.FOREXSPOT.getId() + ", 'C', 10)");
        sql("insert into t_tm_reqnote_spot values (100, 1, 2, 300, 2100)");
        // The four arguments are passed as given; the result text is followed by each combination
        // trade as [fid, fvariety].
        print("upgrade combination trades", upgrade(new DataUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "tc", null))
                + rows("select fid, fvariety from t_tm_combtrade order by fid", "fid", "fvariety"));
        // After the limit upgrade, prints the limit's fvaliterm with its entry's used and
        // remaining amounts, then each use entry's currency, bill number and ratio, ordered by
        // currency.
        print("upgrade limits", upgrade(new LimitDataUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "tc", null))
                + rows("select fvaliterm, e.fuseamt, e.fremainamt from t_tm_reqlimit l join t_tm_reqlimit_entry e on l.fid = e.fid",
                "fvaliterm", "fuseamt", "fremainamt")
                + rows("select u.fcurrencyid, e.fbillno, e.fuseamtratio from t_tm_reqlimit_use_entry e"
                + " join t_tm_reqlimit_use u on u.fid = e.fid order by u.fcurrencyid",
                "fcurrencyid", "fbillno", "fuseamtratio"));
        // The two authorization upgrades run through afterExecuteSqlWithResult, unlike the data
        // upgrades above, which run through beforeExecuteSqlWithResult.
        print("upgrade tbo_plinfo", upgrade(new PlInfoModifyAuthUpgradeService().afterExecuteSqlWithResult("1.0", "1", "tc", null)));
        print("upgrade tbo_pl_provision", upgrade(new PlProvisionModifyAuthUpgradeService().afterExecuteSqlWithResult("1.0", "1", "tc", null))
                + " " + PermissionServiceHelper.GRANTS);
    }

    /**
     * Properties come as name, value pairs: an odd count makes props[i + 1] run past the end, and
     * a name that is not a String fails the cast. Values are set as given, unlike TestBills.save,
     * which turns an Integer into a BigDecimal, so amounts here go through amt.
     */
    private static DynamicObject save(String entity, Object... props) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < props.length; i += 2) {
            bill.set((String) props[i], props[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Saved once with its own properties and again once the link is set, so the link holds the
     * source's entity name and the id the source got when it was saved.
     */
    private static DynamicObject linked(String entity, DynamicObject source, Object... props) {
        DynamicObject bill = save(entity, props);
        bill.set("sourcebilltype", source.getDataEntityType().getName());
        bill.set("sourcebillid", source.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** 生命周期单：外汇即期买入100美元，卖出700人民币 */
    private static DynamicObject bizBill(Object... props) {
        // The product type is saved under the FOREXSPOT id, and the trade bill refers to it
        // through protecttype.
        DynamicObject productType = save("bd_producttype", "id", Long.valueOf(ProductTypeEnum.FOREXSPOT.getId()));
        DynamicObject forex = save("tm_forex", "protecttype", productType, "currency", USD, "sellcurrency", CNY, "tradedirect", "buy");
        // The caller's properties go on a first save; the returned bill is a second save under
        // that id that adds the trade bill, the spot operate, amounts 100 and 700 and the
        // SETTLE_ING status.
        DynamicObject bizBill = save("tm_businessbill", props);
        return save("tm_businessbill", "id", bizBill.getLong("id"), "tradebill", forex, "operate", "spot", "bizamt1", amt(100),
                "bizamt2", amt(700), "billstatus", TcBillStatusEnum.SETTLE_ING.getValue());
    }

    /**
     * Saves a cas_paybill downstream of source with settle tag NON_PL and actpayamt equal to
     * amount. It then copies the bill's id and number, the source id, the currency and the amount
     * into the info the services read; the settle tag is left off the info.
     */
    private static PayBillWriteBackParam.PayBillInfo payBill(DynamicObject source, String billNo, DynamicObject currency, int amount) {
        DynamicObject bill = linked("cas_paybill", source, "billno", billNo, "settletag", SettleTagEnum.NON_PL.getValue(),
                "actpayamt", amt(amount), "billstatus", "D");
        PayBillWriteBackParam.PayBillInfo payBill = new PayBillWriteBackParam.PayBillInfo();
        payBill.setPayBillId(bill.getLong("id"));
        payBill.setPayBillNo(billNo);
        payBill.setSourceBillId(source.getLong("id"));
        payBill.setCurrencypk(currency.getLong("id"));
        payBill.setAmount(amt(amount));
        return payBill;
    }

    /**
     * Sends the bill both as info and by its id in targetpk, under the operate key.
     */
    private static void exchange(String operate, DynamicObject exchangeBill) {
        new BizBillWriteBackExchangeBillService().execute(List.of(Map.of("operate", operate, "info", exchangeBill,
                "targetpk", exchangeBill.getLong("id"))));
    }

    private static void pay(AbstractPayBillWriteBackService service, String operate, PayBillWriteBackParam.PayBillInfo payBill) {
        PayBillWriteBackParam param = new PayBillWriteBackParam();
        param.setOperate(operate);
        param.setPayBill(payBill);
        service.execute(param);
    }

    /**
     * Only a KDBizException becomes a refusal, and any other exception ends main. Newlines are
     * flattened so a message with several lines, such as the rate swap overrun, prints on one
     * line.
     */
    private static String check(Runnable call) {
        try {
            call.run();
            return "passed";
        } catch (KDBizException e) {
            return "refused: " + e.getMessage().replace('\n', ' ');
        }
    }

    /**
     * Any stored status other than SETTLE_DONE's value, null included, is printed as SETTLE_ING.
     */
    private static String status(DynamicObject bill) {
        String status = TmcDataServiceHelper.loadSingle(bill.getLong("id"), "tm_businessbill").getString("billstatus");
        return TcBillStatusEnum.SETTLE_DONE.getValue().equals(status) ? "SETTLE_DONE" : "SETTLE_ING";
    }

    /**
     * On success the text ends with a space so the rows the caller appends stay apart; on failure
     * the error info follows failed:, and the rows are appended in either case.
     */
    private static String upgrade(UpgradeResult result) {
        return result.isSuccess() ? "success " : "failed: " + result.getErrorInfo();
    }

    /**
     * No parameters are bound, so every statement carries its values inline.
     */
    private static void sql(String sql) {
        DB.execute(DBRouteConst.TC, sql, null);
    }

    /**
     * Each row becomes " [a, b]": the bracket opens at columns[0] and commas separate the rest, so
     * columns fid, fvariety and a row 1, x give " [1, x]".
     */
    private static String rows(String sql, String... columns) {
        StringBuilder rows = new StringBuilder();
        for (Row row : DB.queryDataSet("TmServiceExample", DBRouteConst.TC, sql)) {
            for (String column : columns) {
                rows.append(column.equals(columns[0]) ? " [" : ", ").append(row.getString(column));
            }
            rows.append(']');
        }
        return rows.toString();
    }

    /**
     * BigDecimal.valueOf keeps scale 0, so 700 becomes 700, not 700.00.
     */
    private static BigDecimal amt(int amount) {
        return BigDecimal.valueOf(amount);
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}
