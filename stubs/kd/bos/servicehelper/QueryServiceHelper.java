package kd.bos.servicehelper;

import kd.bos.dataentity.entity.BillStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Kingdee Cosmic platform's QueryServiceHelper, over the stand-in's {@link BillStore}.
 */
public class QueryServiceHelper {

    /**
     * Reads the in-memory store here, not the database as the platform does.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return BillStore.select(entity, fields, filters);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, filters);
    }
}
