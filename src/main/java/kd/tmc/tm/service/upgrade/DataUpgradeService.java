/*
 * Rebuilds the variety classification of existing combined trades during an upgrade.
 * beforeExecuteSqlWithResult runs dataUpgrade inside a new transaction and reports progress or the
 * error through an UpgradeResult. It rolls the whole transaction back on any exception.
 * dataUpgrade reads which trade bill entities each combined trade contains and labels the trade as
 * forex, rate or other. It then rewrites the trade's header row and replaces its localized row.
 */
package kd.tmc.tm.service.upgrade;

import java.util.ArrayList;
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
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.ProductTypeEnum;

public class DataUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(DataUpgradeService.class);
    /**
     * Entity names that count as forex legs; a combined trade is labeled forex only when every one
     * of its entities is in this list.
     */
    private static final List<String> FOREXLIST;
    /**
     * Entity names that count as interest-rate legs, used the same way as FOREXLIST.
     */
    private static final List<String> RATELIST;

    static {
        FOREXLIST = new ArrayList<>(4);
        FOREXLIST.add(ProductTypeEnum.FOREXSPOT.getEntity());
        FOREXLIST.add(ProductTypeEnum.FOREXFORWARD.getEntity());
        FOREXLIST.add(ProductTypeEnum.FOREXSWAPS.getEntity());
        FOREXLIST.add(ProductTypeEnum.FOREXOPTION.getEntity());
        RATELIST = new ArrayList<>(1);
        RATELIST.add(ProductTypeEnum.SWAP.getEntity());
    }
    /**
     * @Description 升级前事务处理
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // A fresh transaction holds the whole upgrade; any exception below marks it for rollback
        // so no trade is left half updated.
        try (TXHandle handle = TX.requiresNew()){
            UpgradeResult result = new UpgradeResult();
            result.setEl("warning");
            try {
                result.setLog(ResManager.loadKDString("开始执行组合交易历史数据升级。",
                        "DataUpgradeService_0", "tmc-tm-mservice", new Object[0]));
                dataUpgrade();
                result.setLog(ResManager.loadKDString("组合交易历史数据升级完毕。",
                        "DataUpgradeService_1", "tmc-tm-mservice", new Object[0]));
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
        // Grouping by both columns yields one row per distinct trade and entity pair, so the lists
        // built below hold no duplicate entity for a trade.
        String synSelectStr = "select a.fid id , b.ftradebillentity tradebillentity from t_tm_combtrade a ,t_tm_combtrade_info b where a.fid=b.fid group by a.fid,b.ftradebillentity";
        DataSet ds = DB.queryDataSet("DataUpgradeService", DBRouteConst.TC,  synSelectStr);
        // Maps each combined trade id to its entity names; every list has at least one element
        // because it is created with the first row seen for that id.
        Map<Long, List<String>> map = new HashMap<Long, List<String>>(16);
        while (ds.hasNext()) {
            Row row = ds.next();
            Long id = row.getLong("id");
            String tradebillentity = row.getString("tradebillentity");
            if (map.containsKey(id)) {
                List<String> list = map.get(id);
                list.add(tradebillentity);
                continue;
            }
            List<String> list = new ArrayList<String>(8);
            list.add(tradebillentity);
            map.put(id, list);
        }
        Set<Map.Entry<Long, List<String>>> entries = map.entrySet();
        for (Map.Entry<Long, List<String>> entry : entries) {
            Long key = entry.getKey();
            List<String> list = entry.getValue();
            // Both flags start true and are cleared by any entity outside the matching list.
            // Example: spot plus forward leaves isForex true; spot plus swap clears both flags,
            // and the trade becomes other.
            boolean isForex = true;
            boolean isRate= true;
            for (String tradebillentity : list) {
                if (!FOREXLIST.contains(tradebillentity)) {
                    isForex = false;
                }
                if (!RATELIST.contains(tradebillentity)) {
                    isRate = false;
                }
            }
            String insertSql = "INSERT INTO T_TM_COMBTRADE_L (fpkid,fid,flocaleid,fvariety) VALUES (?,?,?,?);";
            String updateSql = "UPDATE T_TM_COMBTRADE set fcategory='1',fvariety=?,ftype='5' where fid=?";
            String deleteSql = "DELETE FROM T_TM_COMBTRADE_L where fid=?";

            String fpkid = ID.genStringId();
            String variety = null ;
            if (isForex) {
                variety = ResManager.loadKDString("外汇","TradeBillEdit_0",
					"tmc-tm-formplugin", new Object[0]);
            }
            // Checked after isForex, so if both flags were still true the rate label would replace
            // the forex one.
            if (isRate) {
                variety = ResManager.loadKDString("利率","TradeBillEdit_1",
					"tmc-tm-formplugin", new Object[0]);
            }
            if(!isForex&&!isRate){
                variety = ResManager.loadKDString("其他","CombTradeEdit_5",
					"tmc-tm-formplugin", new Object[0]);
            }

            // The header update writes fixed category and type codes along with the derived
            // variety.
            Object[] updateParamIns = {variety,key};
            DB.execute(DBRouteConst.TC, updateSql ,updateParamIns);

            // Deleting the trade's existing localized rows before inserting keeps a single zh_CN
            // row per trade, even when the upgrade runs again.
            Object[] deleteParamIns = {key};
            DB.execute(DBRouteConst.TC,deleteSql,deleteParamIns);

            Object[] paramIns = {fpkid,key,"zh_CN",variety};
            DB.execute(DBRouteConst.TC, insertSql,paramIns);
        }
    }
}
