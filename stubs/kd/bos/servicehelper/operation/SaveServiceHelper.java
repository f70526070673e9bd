package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.BillStore;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Kingdee Cosmic platform's SaveServiceHelper: saves bills into the stand-in's {@link BillStore};
 * a new bill gets its id here.
 */
public class SaveServiceHelper {

    public static void save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            BillStore.save(bill);
        }
    }
}
