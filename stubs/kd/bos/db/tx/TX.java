package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DBRoute;

/**
 * Stand-in for the Kingdee Cosmic platform's TX: a new transaction for the database work of this thread,
 * until its handle closes.
 */
public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    /** The current transaction's connection to the route, or null outside a transaction. */
    public static Connection connection(DBRoute route) throws SQLException {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection(route);
    }

    static void end(TXHandle handle) {
        CURRENT.set(handle.outer);
    }
}
