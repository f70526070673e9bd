package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the Kingdee Cosmic platform's TXHandle: one connection a route, committed at close, or
 * rolled back after {@link #markRollback()}.
 */
public class TXHandle implements AutoCloseable {

    final TXHandle outer;
    private final Map<String, Connection> connections = new HashMap<>();
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
    }

    Connection connection(DBRoute route) throws SQLException {
        Connection connection = connections.get(route.getRouteKey());
        if (connection == null) {
            connection = DB.connect(route);
            connection.setAutoCommit(false);
            connections.put(route.getRouteKey(), connection);
        }
        return connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this);
        try {
            for (Connection connection : connections.values()) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
