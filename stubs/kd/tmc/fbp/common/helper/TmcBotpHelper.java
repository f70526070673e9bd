package kd.tmc.fbp.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Stand-in for the kd.tmc.fbp library's TmcBotpHelper: the links between bills, from the platform's
 * bill-flow tracker.
 */
public class TmcBotpHelper {

    /** The table id of an entity, as the tracker's links carry it. */
    public static Long getTableIdByEntityKey(String entity) {
        return Integer.toUnsignedLong(entity.hashCode());
    }

    public static Long[] getSourceBillIds(String targetEntity, Long targetId, String sourceEntity) {
        DynamicObject target = TmcDataServiceHelper.loadSingle(targetId, targetEntity, "sourcebilltype,sourcebillid");
        if (target == null || !sourceEntity.equals(target.getString("sourcebilltype"))) {
            return new Long[0];
        }
        return new Long[]{target.getLong("sourcebillid")};
    }

    public static Long[] getTargetBillIds(String sourceEntity, Object sourceId, String targetEntity) {
        Long id = ((Number) sourceId).longValue();
        Set<Long> targets = BFTrackerServiceHelper.findTargetBills(sourceEntity, new Long[]{id}).get(targetEntity);
        return targets == null ? new Long[0] : targets.toArray(new Long[0]);
    }
}
