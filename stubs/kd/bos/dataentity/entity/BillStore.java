package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * The Kingdee Cosmic platform stand-in's store of bills: entity name -> id -> bill, in memory.
 * Reads hand out copies of the selected properties (the id always comes along); only {@link #save}
 * writes, so a change that is never saved does not show.
 */
public class BillStore {

    private static final Map<String, Map<Long, DynamicObject>> BILLS = new ConcurrentHashMap<>();

    public static Set<String> entities() {
        return BILLS.keySet();
    }

    /** fields: comma-separated property names, or null for all of them */
    public static DynamicObjectCollection select(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject bill : BILLS.getOrDefault(entity, Map.of()).values()) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter.test(bill);
            }
            if (match) {
                DynamicObject copy = new DynamicObject(bill.getDataEntityType());
                copy.set("id", bill.get("id"));
                if (fields == null) {
                    bill.values().forEach(copy::set);
                } else {
                    for (String field : fields.split(",")) {
                        copy.set(field.trim(), bill.get(field.trim()));
                    }
                }
                result.add(copy);
            }
        }
        return result;
    }

    /** Stores a new bill under a new id, or sets the saved properties on the stored bill. */
    public static void save(DynamicObject bill) {
        if (bill.getLong("id") == 0L) {
            bill.set("id", DBServiceHelper.genGlobalLongId());
        }
        DynamicObjectType type = bill.getDataEntityType();
        BILLS.computeIfAbsent(type.getName(), k -> new ConcurrentSkipListMap<>())
                .computeIfAbsent(bill.getLong("id"), k -> new DynamicObject(type))
                .values().putAll(bill.values());
    }
}
