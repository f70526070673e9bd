/*
 * Runs the upgrade services on an H2 database rebuilt before each test and compares table
 * contents, read back as comma-joined strings, with expected rows. Three tests call
 * beforeExecuteSqlWithResult on the comb-trade and limit services, checking rewritten columns,
 * rollback on failure and that every DataSet gets closed; the last calls afterExecuteSqlWithResult
 * on two permission services and checks their grants.
 */
package kd.tmc.tm.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * 升级服务
 */
class UpgradeServiceTest {

    private static void sql(String sql) {
        DB.execute(DBRouteConst.TC, sql, null);
    }

    /** Each row's columns, joined with ",". */
    private static List<String> rows(String sql, String... columns) {
        List<String> rows = new ArrayList<>();
        // A null value joins as the text "null", which the expected lists such as "20,null,null"
        // rely on.
        for (Row row : DB.queryDataSet("UpgradeServiceTest", DBRouteConst.TC, sql)) {
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                values.add(row.getString(column));
            }
            rows.add(String.join(",", values));
        }
        return rows;
    }

    @BeforeEach
    void createSchema() {
        // The in-memory database outlives each test, so everything is dropped and rebuilt from the
        // script first.
        sql("DROP ALL OBJECTS");
        sql("RUNSCRIPT FROM 'classpath:/tmc_tm_schema.sql'");
        sql("insert into t_tm_combtrade(fid) values (1), (2), (3)");
        sql("insert into t_tm_combtrade_info values (1, 'tm_forex'), (1, 'tm_forex_options'), (2, 'tm_rateswap'),"
                + " (3, 'tm_forex'), (3, 'tm_rateswap')");
        sql("insert into t_tm_combtrade_l values ('old', 1, 'zh_CN', 'old')");
    }

    @Test
    void combTradesAreClassifiedByTheirTradeBills() {
        UpgradeResult result = new DataUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "tc", "upgrade.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Bill 3 mixes tm_forex with tm_rateswap and becomes 其他, while bill 1's two forex kinds
        // count as 外汇.
        assertEquals(List.of("1,1,外汇,5", "2,1,利率,5", "3,1,其他,5"),
                rows("select * from t_tm_combtrade order by fid", "fid", "fcategory", "fvariety", "ftype"));
        assertEquals(List.of("1,zh_CN,外汇", "2,zh_CN,利率", "3,zh_CN,其他"),
                rows("select * from t_tm_combtrade_l order by fid", "fid", "flocaleid", "fvariety"));
    }

    @Test
    void aFailedUpgradeReportsTheErrorAndKeepsNothing() {
        sql("drop table t_tm_combtrade_l");
        UpgradeResult result = new DataUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "tc", "upgrade.sql");

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("T_TM_COMBTRADE_L"), result.getErrorInfo());
        // fvariety still null on all bills shows the main-table update did not stay after the
        // failure.
        assertEquals(List.of("null", "null", "null"), rows("select * from t_tm_combtrade", "fvariety"));
    }

    @Test
    void limitsWithoutEntriesGetTermsEntryAndUseRows() {
        sql("insert into t_tm_reqlimit(fid, fbillno, fbillstatus, fvalistdate, fvalienddate, fsetstdate, fsetenddate, fcurrencyid,"
                + " fapplylimit, fuseamt, fremainamt) values (10, 'L1', 'C', DATE '2024-01-15', DATE '2025-03-20',"
                + " DATE '2024-02-01', DATE '2024-02-01', 1, 1000, 0, 1000), (20, 'L2', 'C', null, null, null, null, 1, 1000, 0, 1000)");
        sql("insert into t_tm_reqlimit_entry(fid, fentryid, fseq, fcurrencyid) values (20, 21, 1, 1)");
        // Note 300 is in status A and adds nothing below, unlike notes 100 (C) and 200 (B).
        sql("insert into t_tm_reqnote values (100, 'N1', 1, 'C', 10), (200, 'N2', 4, 'B', 10), (300, 'N3', 1, 'A', 10)");
        sql("insert into t_tm_reqnote_spot values (100, 1, 2, 300, 2100), (300, 1, 2, 900, 6300)");
        sql("insert into t_tm_reqnote_options values (200, 1, 3, 200, 180)");
        // 已有币种3的单据范围：只补分录
        sql("insert into t_tm_reqlimit_use(fid, flimitid, fbillno, fcurrencyid) values (50, 10, 'U3', 3)");

        // The open count must be the same after the run, so each DataSet the service opens has to
        // be closed.
        int open = DataSet.openCount();
        UpgradeResult result = new LimitDataUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "tc", "upgrade.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertEquals(open, DataSet.openCount(), "DataSets left open");
        // 2024-01-15 to 2025-03-20 is one year to 2025-01-15, two months to 2025-03-15 and five
        // days, hence 1y2m5d; equal settlement dates give 0d. Limit 20 already has an entry and
        // null dates, so its terms stay null.
        assertEquals(List.of("10,1y2m5d,0d", "20,null,null"), rows("select * from t_tm_reqlimit order by fid", "fid", "fvaliterm", "fsetterm"));
        // 500.00 used is 300 from spot N1 plus 200 from option N2 in currency 1.
        assertEquals(List.of("10,1,1,1000.00,500.00,500.00", "20,1,1,null,null,null"), rows("select * from t_tm_reqlimit_entry order by fid",
                "fid", "fseq", "fcurrencyid", "flimitamt", "fuseamt", "fremainamt"));
        // Currencies 1 and 2 get new use rows from the limit's number, status and amounts;
        // currency 3 keeps row U3 and only gains entries.
        assertEquals(List.of("1,L1,C,1000.00,0.00,1000.00", "2,L1,C,1000.00,0.00,1000.00", "3,U3,null,null,null,null"),
                rows("select * from t_tm_reqlimit_use where flimitid = 10 order by fcurrencyid",
                        "fcurrencyid", "fbillno", "fbillstatus", "flimitamt", "fuseamt", "fremainamt"));
        // Each ratio is the amount over the 1000 limit in percent: 300 gives 30.00, 2100 gives
        // 210.00.
        assertEquals(List.of("1,N1,tm_reqnote_spot,1,300.00,30.00", "1,N2,tm_reqnote_options,4,200.00,20.00",
                        "2,N1,tm_reqnote_spot,1,2100.00,210.00", "3,N2,tm_reqnote_options,4,180.00,18.00"),
                rows("select u.fcurrencyid, e.* from t_tm_reqlimit_use_entry e join t_tm_reqlimit_use u on u.fid = e.fid"
                        + " order by u.fcurrencyid, e.fbillno", "fcurrencyid", "fbillno", "fbilltype", "fproducttypeid", "fbilluseamt", "fuseamtratio"));
    }

    @Test
    void permissionUpgradesGrantTheModifyItem() {
        for (String entity : new String[]{"tbo_plinfo", "tbo_pl_provision"}) {
            UpgradeResult result = entity.equals("tbo_plinfo")
                    ? new PlInfoModifyAuthUpgradeService().afterExecuteSqlWithResult("1.0", "1", "tc", "upgrade.sql")
                    : new PlProvisionModifyAuthUpgradeService().afterExecuteSqlWithResult("1.0", "1", "tc", "upgrade.sql");
            assertTrue(result.isSuccess());
            assertNotNull(result.getLog());
            assertTrue(PermissionServiceHelper.GRANTS.contains(entity + ",0=KX5+QVF5+R,4715a0df000000ac"));
        }
    }
}
