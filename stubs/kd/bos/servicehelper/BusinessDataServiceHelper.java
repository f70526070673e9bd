package kd.bos.servicehelper;

import kd.bos.dataentity.entity.BillStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Kingdee Cosmic platform's BusinessDataServiceHelper, over the stand-in's {@link BillStore}.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    /** The first bill that matches, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection bills = BillStore.select(entity, fields, filters);
        return bills.isEmpty() ? null : bills.get(0);
    }
}
