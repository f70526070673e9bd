package kd.tmc.tm;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.enums.SwapExchangeType;

/**
 * Bills saved into the platform stand-in for the tests.
 */
public final class TestBills {

    /**
     * The currencies have no number, only a precision, so the services can tell them apart only by
     * id. Both are shared by every test in the run.
     */
    public static final DynamicObject USD = save("bd_currency", "amtprecision", 2);
    public static final DynamicObject CNY = save("bd_currency", "amtprecision", 2);
    private static final AtomicLong LAST_NO = new AtomicLong();

    /** A bill number not used before in this run. */
    public static String no() {
        // incrementAndGet starts at 1, so the numbers run NO1, NO2 and so on, unique across
        // threads.
        return "NO" + LAST_NO.incrementAndGet();
    }

    /** Saves a new bill with the properties given as name, value pairs; it comes back with its id. */
    public static DynamicObject save(String entity, Object... props) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < props.length; i += 2) {
            // Integer values become BigDecimal, so amounts can be written as 100. Long ids and
            // other types pass unchanged.
            bill.set((String) props[i], props[i + 1] instanceof Integer ? BigDecimal.valueOf((Integer) props[i + 1]) : props[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    public static DynamicObject load(DynamicObject bill) {
        return TmcDataServiceHelper.loadSingle(bill.getLong("id"), bill.getDataEntityType().getName());
    }

    /**
     * A life-cycle bill (settling) on a trade bill that buys USD (currency) and sells CNY (sellcurrency, reccurrency):
     * bizamt1 100, bizamt2 700.
     */
    public static DynamicObject bizBill(ProductTypeEnum type, String operate, String tradeType, String dir, Object... props) {
        DynamicObject productType = save("bd_producttype", "id", Long.valueOf(type.getId()));
        DynamicObject tradeBill = save(type.getEntity(), "protecttype", productType, "currency", USD, "sellcurrency", CNY,
                "reccurrency", CNY, "tradetype", tradeType, "tradedirect", dir);
        // The caller's props are set after these base pairs, so a repeated name such as billstatus
        // takes the caller's value.
        return save("tm_businessbill", with(props, "tradebill", tradeBill, "operate", operate, "bizamt1", 100,
                "bizamt2", 700, "billstatus", TcBillStatusEnum.SETTLE_ING.getValue()));
    }

    /** An actual-principal swap of the type: receives 100 USD (currency), pays 700 CNY (reccurrency). */
    public static DynamicObject rateSwap(String swapType) {
        return save("tm_rateswap", "billno", no(), "initexamount", 100, "recinitexamount", 700, "currency", USD,
                "reccurrency", CNY, "rateswaptype", swapType, "initpriextype", SwapExchangeType.Actual.getValue());
    }

    /** A bill saved downstream of the source bill, as the bill-flow tracker links it. */
    public static DynamicObject target(String entity, DynamicObject source, Object... props) {
        return save(entity, with(props, "billno", no(), "sourcebilltype", source.getDataEntityType().getName(),
                "sourcebillid", source.getLong("id")));
    }

    /**
     * The base pairs come first and the caller's props second. Because save sets them in order,
     * the caller wins on a repeated name.
     */
    private static Object[] with(Object[] props, Object... base) {
        return Stream.concat(Stream.of(base), Stream.of(props)).toArray();
    }

    public static void assertRefused(String message, Executable call) {
        // The check is containment, not equality, so a message prefix is enough. The full message
        // is shown when it fails.
        String actual = assertThrows(KDBizException.class, call).getMessage();
        assertTrue(actual.contains(message), actual);
    }
}
