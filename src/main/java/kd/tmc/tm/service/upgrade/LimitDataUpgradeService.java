/*
 * Splits approved limit bills that still have no entry rows into a per-currency entry, and builds
 * their usage records from the request notes that reference them. For each such limit,
 * insertLimitUse sums each request note's buy and sell amounts by currency, buffers usage header
 * and usage entry rows, and returns the per-currency totals. updateLimit then takes the total for
 * the limit's own currency, buffers one entry row and a term update. Four shared lists are flushed
 * in batches when a size threshold is reached and once more after the last limit, all inside the
 * single transaction opened by beforeExecuteSqlWithResult.
 */
package kd.tmc.tm.service.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

public class LimitDataUpgradeService implements IUpgradeService{
    private static final Log logger = LogFactory.getLog(LimitDataUpgradeService.class);
    /**
     * Selects approved limits (status C) without any entry rows; since this upgrade inserts an
     * entry for each limit it reads, a second run skips limits already handled.
     */
    private static final String SELECT_LIMIT_SQL =
            "select fid,fbillno,fvalistdate,fvalienddate,fsetstdate,fsetenddate,fcurrencyid,fapplylimit,fuseamt,fremainamt "
                    + "from t_tm_reqlimit t "
                    + "where t.fbillstatus='C' and fid not in(select fid from t_tm_reqlimit_entry e where t.fid=e.fid)";
    private static final String UPDATE_LIMIT_SQL =
            "update t_tm_reqlimit set fvaliterm=?,fsetterm=? where fid =?";
    private static final String INSERT_LIMIT_ENTRY_SQL =
            "insert into t_tm_reqlimit_entry(fid,fentryid,fseq,fcurrencyid,flimitamt,fuseamt,fremainamt) "
                    + "values(?,?,?,?,?,?,?)";
    /**
     * The limit id is appended directly after flimitno=, so this string must end with that
     * comparison; only request notes in status B or C count toward usage.
     */
    private static final String SELECT_REQNOTE_SQL =
            "select fid,fbillno,fproducttype,fbillstatus from t_tm_reqnote where fbillstatus in('B','C') and flimitno=";
    /**
     * Finds an existing usage header for one currency of one limit; rows still waiting in the
     * insert buffer are not yet in the table and are not found here.
     */
    private static final String SELECT_LIMIT_USE_SQL =
            "select fid,fbillno,fcurrencyid from t_tm_reqlimit_use where fcurrencyid=? and flimitid=?";
    private static final String INSERT_LIMIT_USE_SQL =
            "insert into t_tm_reqlimit_use(fid,flimitid,fbillno,fcurrencyid,fbillstatus,flimitamt,fuseamt,fremainamt) "
                    + "values(?,?,?,?,?,?,?,?)";
    private static final String INSERT_LIMIT_USE_ENTRY_SQL =
            "insert into t_tm_reqlimit_use_entry(fid,fentryid,fbillno,fbilltype,fbillid,fproducttypeid,fbilluseamt,fuseamtratio) "
                    + "values(?,?,?,?,?,?,?,?)";
    /**
     * Checks whether a request note already has a usage entry under a given usage header.
     */
    private static final String SELECT_LIMIT_USE_ENTRY_SQL =
            "select fid from t_tm_reqlimit_use_entry where fid=? and fbillid=?";
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // One new transaction covers every write below and is rolled back as a whole if any step
        // throws, with the error message placed on the result.
        try (TXHandle handle = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            result.setEl("warning");
            try {
                result.setLog(ResManager.loadKDString("开始执行外汇交易额度单历史数据升级。",
                        "LimitDataUpgradeService_0", "tmc-tm-mservice", new Object[0]));
                dataUpgrade();
                result.setLog(ResManager.loadKDString("外汇交易额度单历史数据升级完毕。",
                        "LimitDataUpgradeService_1", "tmc-tm-mservice", new Object[0]));
            } catch (Exception e) {
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.info(e.getMessage());
                logger.info(result.getErrorInfo());
                handle.markRollback();
            }
            return result;
        }
    }

    private void dataUpgrade() {
        // These four buffers are shared with insertLimitUse and updateLimit, which flush them when
        // full; whatever remains is flushed after the loop.
        List<Object[]> updateParamList = new ArrayList<>(1000);
        List<Object[]> insertParamList = new ArrayList<>(1000);

        List<Object[]> insertLimitUseParamList = new ArrayList<>(1000);
        List<Object[]> insertLimitUseEntryParamList = new ArrayList<>(1000);

        DataSet limitDs = DB.queryDataSet("LimitDataUpgradeService_Limit", DBRouteConst.TC, SELECT_LIMIT_SQL);
        while (limitDs.hasNext()) {
            // insertLimitUse runs first because updateLimit needs its per-currency totals to fill
            // the limit entry's used and remaining amounts.
            Row row = limitDs.next();
            //历史数据在t_tm_reqlimit_use中创建单据范围，同时在产品单据中计算每种产品申请的币种、金额等
            Map<Long, BigDecimal> limitMap = insertLimitUse(insertLimitUseParamList, insertLimitUseEntryParamList, row);
            //将历史数据根据币种拆分额度单分录，及更新额度单有效期和合作期
            updateLimit(insertParamList, updateParamList, row, limitMap);
        }
        limitDs.close();
        // The update list and the entry list grow together, so they hold the same number of
        // leftover rows here.
        if (updateParamList.size() > 0) {
            //更新额度单有效期和合作期
            DB.executeBatch(DBRouteConst.TC, UPDATE_LIMIT_SQL, updateParamList);
        }
        if (insertParamList.size() > 0) {
            //新增额度单分录
            DB.executeBatch(DBRouteConst.TC, INSERT_LIMIT_ENTRY_SQL, insertParamList);
        }
        if (insertLimitUseParamList.size() > 0) {
            //新增单据范围额度信息
            DB.executeBatch(DBRouteConst.TC, INSERT_LIMIT_USE_SQL, insertLimitUseParamList);
        }
        if (insertLimitUseEntryParamList.size() > 0) {
            //新增单据范围分录单据明细
            DB.executeBatch(DBRouteConst.TC, INSERT_LIMIT_USE_ENTRY_SQL, insertLimitUseEntryParamList);
        }
    }

    /**
     *  更新额度单有效期和合作期
     */
    private void updateLimit(List<Object[]> insertParamList, List<Object[]> updateParamList, Row limit,
                             Map<Long, BigDecimal> limitMap) {
        Long limitId = limit.getLong("fid");
        BigDecimal fapplylimit = limit.getBigDecimal("fapplylimit");
        Long fcurrencyid = limit.getLong("fcurrencyid");
        Date fvalistdate = limit.getDate("fvalistdate");
        Date fvalienddate = limit.getDate("fvalienddate");
        Date fsetstdate = limit.getDate("fsetstdate");
        Date fsetenddate = limit.getDate("fsetenddate");
        // Each term stays an empty string unless both dates of its pair are present; otherwise
        // TcDateUtils.getDiffYMD derives it from start and end.
        String fvaliterm = "";
        if (!EmptyUtil.isAnyoneEmpty(fvalistdate,fvalienddate)) {
            fvaliterm = TcDateUtils.getDiffYMD(fvalistdate, fvalienddate);
        }
        String fsetterm = "";
        if (!EmptyUtil.isAnyoneEmpty(fsetstdate,fsetenddate)) {
            fsetterm = TcDateUtils.getDiffYMD(fsetstdate, fsetenddate);
        }
        Object[] updateParams = {fvaliterm, fsetterm, limitId};
        // Only the limit's own currency gets an entry; usage in other currencies is recorded only
        // in the usage tables. Example: a 10000 USD limit with notes using 3000 USD and 500 EUR
        // gives used 3000 and remaining 7000.
        BigDecimal useamt = limitMap.get(fcurrencyid);
        // A currency absent from the request notes counts as zero use, so remaining equals the
        // full applied limit.
        useamt = useamt == null ? BigDecimal.ZERO : useamt;
        BigDecimal remainamt = fapplylimit.subtract(useamt);
        //新增额度单分录
        Object[] insertParams = {limitId, DBServiceHelper.genGlobalLongId(), 1, fcurrencyid, fapplylimit, useamt, remainamt};
        insertParamList.add(insertParams);
        //更新额度单
        updateParamList.add(updateParams);
        // Each call adds exactly one row to both lists, so checking one size is enough; flushing
        // at 1000 keeps memory bounded on large data.
        if (insertParamList.size() == 1000) {
            //更新额度单有效期和合作期
            DB.executeBatch(DBRouteConst.TC, UPDATE_LIMIT_SQL, updateParamList);
            //新增额度单分录
            DB.executeBatch(DBRouteConst.TC, INSERT_LIMIT_ENTRY_SQL, insertParamList);
            updateParamList.clear();
            insertParamList.clear();
        }
    }

    /**
     * 新增单据范围额度信息、新增单据范围分录单据明细
     */
    private Map<Long, BigDecimal> insertLimitUse(List<Object[]> insertLimitUseParamList, List<Object[]> insertLimitUseEntryParamList,
                                                 Row limit) {
        Long limitId = limit.getLong("fid");
        // One query per limit, reading the request notes whose flimitno equals this limit id.
        DataSet reqNotes = DB.queryDataSet("LimitDataUpgradeService_ReqNote", DBRouteConst.TC, SELECT_REQNOTE_SQL + limitId);
        String limitBillNo = limit.getString("fbillno");
        BigDecimal fapplylimit = limit.getBigDecimal("fapplylimit");
        BigDecimal fuseamt = limit.getBigDecimal("fuseamt");
        BigDecimal fremainamt = limit.getBigDecimal("fremainamt");
        //记录额度单币种申请金额
        Map<Long, BigDecimal> limitMap = new HashMap<>(500);
        //记录已创建单据范围
        Map<String, Long> limitUseMap = new HashMap<>(500);
        //记录已创建单据范围分录
        Map<String, Long> limitUseEntryMap = new HashMap<>(500);
        while (reqNotes.hasNext()) {
            Row reqNote = reqNotes.next();
            Long reqNoteId = reqNote.getLong("fid");
            Long fproducttype = reqNote.getLong("fproducttype");
            String reqNoteNo = reqNote.getString("fbillno");
            String fproducttypeStr = String.valueOf(fproducttype);
            // The product type id picks the enum constant that supplies both the entry table query
            // and the column names read back from it.
            CombReqNoteEnum combReqNoteEnum = CombReqNoteEnum.getByProductTypeId(fproducttypeStr);
            String entity = getReqNoteEntity(combReqNoteEnum);
            String reqNoteEntrySelectStr = getReqNoteEntrySelect(combReqNoteEnum);
            //查询产品单据币种申请金额
            DataSet reqNoteEntries = getReqNoteEntries(reqNoteEntrySelectStr + reqNoteId);
            //币种汇总
            Map<Long, BigDecimal> reqnoteCurrencyMap = getReqnoteCurrencyMap(reqNoteEntries, combReqNoteEnum);
            reqNoteEntries.close();
            Set<Map.Entry<Long, BigDecimal>> entries = reqnoteCurrencyMap.entrySet();
            for (Map.Entry<Long, BigDecimal> entry : entries) {
                //币种
                Long currencyId = entry.getKey();
                //金额
                BigDecimal amt = entry.getValue();
                // limitMap accumulates each currency across all request notes of this limit, and
                // it is what updateLimit later reads.
                if (limitMap.containsKey(currencyId)) {
                    BigDecimal useamt = limitMap.get(currencyId);
                    useamt = useamt.add(amt);
                    limitMap.put(currencyId, useamt);
                } else {
                    limitMap.put(currencyId, amt);
                }
                // Amounts that EmptyUtil treats as empty still enter the total above but create no
                // usage rows.
                if (!EmptyUtil.isEmpty(amt)) {
                    //查询单据范围额度信息
                    DataSet limitUseDs = getLimitUseDs(new Object[]{currencyId, limitId});
                    // A usage header already in the table is reused; a new entry is added only if
                    // neither the table nor limitUseEntryMap already holds one for this note under
                    // that header.
                    if (limitUseDs.hasNext()) {
                        Row limitUse = limitUseDs.next();
                        Long limitUseId = limitUse.getLong("fid");
                        //查询单据范围分录数据
                        DataSet limitUseEntryDs = getLimitUseEntryDs(new Object[]{limitUseId, reqNoteId});
                        // The map key concatenates the header id and the note number into a
                        // string, which covers entries that are buffered but not yet flushed.
                        if (!limitUseEntryDs.hasNext() && !limitUseEntryMap.containsKey(limitUseId + reqNoteNo)) {
                            // Share of the limit as a percentage, rounded to two places HALF_UP.
                            // Example: 2500 of a 10000 limit gives 25.00. A zero applied limit
                            // makes divide throw ArithmeticException, which rolls back the whole
                            // upgrade.
                            BigDecimal fuseamtratio = amt.multiply(BigDecimal.valueOf(100L)).divide(fapplylimit, 2, RoundingMode.HALF_UP);
                            Object[] insertLimitUseEntryParams = {limitUseId, DBServiceHelper.genGlobalLongId(), reqNoteNo, entity, reqNoteId, fproducttype, amt, fuseamtratio};
                            //新增单据范围分录单据明细
                            insertLimitUseEntryParamList.add(insertLimitUseEntryParams);
                            //记录已创建单据范围分录
                            limitUseEntryMap.put(limitUseId + reqNoteNo, reqNoteId);
                        }
                        limitUseEntryDs.close();
                    } else {
                        //单据范围id
                        Long limitUseId = null;
                        // No header is in the table, but one may already be buffered for this
                        // currency from an earlier note of the same limit; reusing its id keeps
                        // one header per limit and currency. Example: two notes both using USD
                        // give one USD header and two entries.
                        if (limitUseMap.containsKey(limitBillNo + currencyId)) {
                            limitUseId = limitUseMap.get(limitBillNo + currencyId);
                        } else {
                            limitUseId = DBServiceHelper.genGlobalLongId();
                            // Every header copies the limit's own applied, used and remaining
                            // amounts and status C, whatever its currency.
                            Object[] insertLimitUseParams = {limitUseId, limitId, limitBillNo,
                                    currencyId, "C", fapplylimit, fuseamt, fremainamt};
                            insertLimitUseParamList.add(insertLimitUseParams);
                            //记录已创建单据范围
                            limitUseMap.put(limitBillNo + currencyId, limitUseId);
                        }
                        BigDecimal fuseamtratio = amt.multiply(BigDecimal.valueOf(100L)).divide(fapplylimit, 2, RoundingMode.HALF_UP);
                        Object[] insertLimitUseEntryParams = {limitUseId, DBServiceHelper.genGlobalLongId(),
                                reqNoteNo, entity, reqNoteId, fproducttype, amt, fuseamtratio};
                        //新增单据范围分录单据明细
                        insertLimitUseEntryParamList.add(insertLimitUseEntryParams);
                    }
                    limitUseDs.close();
                    // Each pass adds at most one row to each list, so an equality test catches the
                    // threshold; headers flush at 500 and entries at 1000.
                    if (insertLimitUseParamList.size() == 500) {
                        //新增单据范围额度信息
                        exeSql(INSERT_LIMIT_USE_SQL, insertLimitUseParamList);
                        insertLimitUseParamList.clear();
                    }
                    if (insertLimitUseEntryParamList.size() == 1000) {
                        //新增单据范围分录单据明细
                        exeSql(INSERT_LIMIT_USE_ENTRY_SQL, insertLimitUseEntryParamList);
                        insertLimitUseEntryParamList.clear();
                    }
                }
            }
        }
        reqNotes.close();
        // The returned totals cover every currency of every counted request note, not only the
        // limit's currency.
        return limitMap;
    }

    /**
     * Thin wrapper over DB.executeBatch on the TC route, used for the flushes made inside the
     * loop.
     */
    private void exeSql(String sql, List<Object[]> paramList) {
        DB.executeBatch(DBRouteConst.TC, sql, paramList);
    }

    /**
     * 查询单据范围分录
     */
    private DataSet getLimitUseEntryDs(Object[] params) {
        return DB.queryDataSet("LimitDataUpgradeService_LimituseEntry", DBRouteConst.TC,
                SELECT_LIMIT_USE_ENTRY_SQL, params);
    }

    /**
     * 查询单据范围额度信息
     */
    private DataSet getLimitUseDs(Object[] objects) {
        return DB.queryDataSet("LimitDataUpgradeService_Limituse", DBRouteConst.TC, SELECT_LIMIT_USE_SQL, objects);
    }

    private DataSet getReqNoteEntries(String sql) {
        return DB.queryDataSet("LimitDataUpgradeService_ReqNoteEntry", DBRouteConst.TC, sql);
    }

    /**
     * Maps the request note kind to the entity name stored in usage entries; other kinds get an
     * empty string.
     */
    private String getReqNoteEntity(CombReqNoteEnum combReqNoteEnum) {
        String entity = "";
        switch (combReqNoteEnum) {
            case SPOT:
                entity = "tm_reqnote_spot";
                break;
            case FORWARD:
                entity = "tm_reqnote_forward";
                break;
            case SWAPS:
                entity = "tm_reqnote_swaps";
                break;
            case OPTIONS:
                entity = "tm_reqnote_options";
                break;
            default:
                break;
        }
        return entity;
    }

    private Map<Long, BigDecimal> getReqnoteCurrencyMap(DataSet reqNoteEntries, CombReqNoteEnum combReqNoteEnum) {
        Map<Long, BigDecimal> reqnoteCurrencyMap = new HashMap<>();
        // Each entry adds its buy amount under the buy currency and its sell amount under the sell
        // currency. Example: buy 100 USD and sell 700 CNY, then buy 50 USD, gives USD 150 and CNY
        // 700; when buy and sell currencies match, both amounts add to one key.
        for (Row reqNoteEntry : reqNoteEntries) {
            Long currin = reqNoteEntry.getLong(combReqNoteEnum.getEntryBuyCurrName());
            Long currout = reqNoteEntry.getLong(combReqNoteEnum.getEntrySellCurrName());
            BigDecimal amtin = reqNoteEntry.getBigDecimal(combReqNoteEnum.getEntryBuyAmtName());
            BigDecimal amtout = reqNoteEntry.getBigDecimal(combReqNoteEnum.getEntrySellAmtName());
            if (!reqnoteCurrencyMap.containsKey(currin)) {
                reqnoteCurrencyMap.put(currin, amtin);
            } else {
                BigDecimal currinamt = reqnoteCurrencyMap.get(currin);
                currinamt = currinamt.add(amtin);
                reqnoteCurrencyMap.put(currin, currinamt);
            }
            if (!reqnoteCurrencyMap.containsKey(currout)) {
                reqnoteCurrencyMap.put(currout, amtout);
            } else {
                BigDecimal curroutamt = reqnoteCurrencyMap.get(currout);
                curroutamt = curroutamt.add(amtout);
                reqnoteCurrencyMap.put(currout, curroutamt);
            }
        }
        return reqnoteCurrencyMap;
    }

    /**
     * The column aliases here must equal the names the combReqNoteEnum getters return, because
     * getReqnoteCurrencyMap reads the columns by those names. Each string ends with fid= so that
     * the note id can be appended.
     */
    private String getReqNoteEntrySelect(CombReqNoteEnum combReqNoteEnum) {
        String select = "select";
        switch (combReqNoteEnum) {
            case SPOT:
                select = "select fincurrencyid spotcurrencytypein,foutcurrencyid spotcurrencytypeout,famountin spotamountin,famountout spotamountout from t_tm_reqnote_spot where fid=";
                break;
            case FORWARD:
                select = "select fincurrencyid currencytypein,foutcurrencyid currencytypeout,famountin amountin,famountout amountout from t_tm_reqnote_fwd where fid=";
                break;
            case SWAPS:
                select = "select fincurrencyid currin,foutcurrencyid currout,famtin amtin,ffinalamtout amtout from t_tm_reqnote_swaps where fid=";
                break;
            case OPTIONS:
                select = "select fincurrencyid opcurrin,foutcurrencyid opcurrout,famtin opamtin,famtout opamtout from t_tm_reqnote_options where fid=";
                break;
            default:
                break;
        }
        return select;
    }
}
