package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.BillStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Kingdee Cosmic platform's bill-flow tracker (BOTP). A bill is a target of the bill
 * that its own sourcebilltype and sourcebillid name.
 */
public class BFTrackerServiceHelper {

    /** target entity -> ids of the target bills */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject target : targets(srcEntity, srcIds)) {
            result.computeIfAbsent(target.getDataEntityType().getName(), k -> new HashSet<>()).add(target.getLong("id"));
        }
        return result;
    }

    /** source id -> its links; the main table id is the one TmcBotpHelper.getTableIdByEntityKey gives */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String srcEntity, Long[] srcIds) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (DynamicObject target : targets(srcEntity, srcIds)) {
            long tableId = Integer.toUnsignedLong(target.getDataEntityType().getName().hashCode());
            result.computeIfAbsent(target.getLong("sourcebillid"), k -> new ArrayList<>())
                    .add(new BFRow(new BFRowId(tableId, target.getLong("id"))));
        }
        return result;
    }

    private static List<DynamicObject> targets(String srcEntity, Long[] srcIds) {
        QFilter[] filters = new QFilter("sourcebilltype", "=", srcEntity).and("sourcebillid", "in", srcIds).toArray();
        List<DynamicObject> targets = new ArrayList<>();
        for (String entity : BillStore.entities()) {
            targets.addAll(BillStore.select(entity, "sourcebillid", filters));
        }
        return targets;
    }
}
