package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.permission.model.PermResult;

/**
 * Stand-in for the Kingdee Cosmic platform's permission service: a plain stand-in that records the grants
 * in {@link #GRANTS} instead of granting them to roles.
 */
public class PermissionServiceHelper {

    /** each grant as "entity,permission item,app" */
    public static final List<String> GRANTS = new CopyOnWriteArrayList<>();

    /**
     * Rows: entity, permission item, the entity whose granted roles get it, app, role ids. Empty rows are passed
     * over; a row without an entity or item is refused, with the reason in processInfo.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder processInfo) {
        boolean ok = true;
        for (Object[] row : rows) {
            if (row.length == 0) {
                continue;
            }
            if (row[0] == null || row[1] == null) {
                processInfo.append("no entity or permission item in a row;");
                ok = false;
                continue;
            }
            GRANTS.add(row[0] + "," + row[1] + "," + row[3]);
            processInfo.append("granted ").append(row[1]).append(" on ").append(row[0]).append(';');
        }
        return new PermResult(ok);
    }
}
