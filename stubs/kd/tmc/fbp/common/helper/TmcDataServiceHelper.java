package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the kd.tmc.fbp library's TmcDataServiceHelper, over the platform's data service helpers.
 */
public class TmcDataServiceHelper {

    /** The whole bill, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(entity, fields, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !QueryServiceHelper.query(entity, "id", filters).isEmpty();
    }
}
