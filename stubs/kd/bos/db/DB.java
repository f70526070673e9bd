/*
 * Statements run on H2 over JDBC, on a fresh connection per call outside a transaction, whereas
 * the platform's DB goes to the datasources its routes are configured with.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

/**
 * Stand-in for the Kingdee Cosmic platform's DB, handed on to H2 over JDBC. The JDBC URL of a route is
 * the system property "kd.db.url.&lt;routeKey&gt;", by default an in-memory H2 database named after the route.
 * Inside {@link TX#requiresNew()} the statements run on the transaction's connection.
 */
public class DB {

    public static Connection connect(DBRoute route) throws SQLException {
        String key = route.getRouteKey();
        return DriverManager.getConnection(System.getProperty("kd.db.url." + key, "jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1"));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(route, sql, ps -> {
            bind(ps, params);
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData columns = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= columns.getColumnCount(); i++) {
                        row.put(columns.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(new Row(row));
                }
            }
            return new DataSet(rows);
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, sql, ps -> {
            bind(ps, params);
            return ps.execute();
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, sql, ps -> {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    private interface Work<T> {
        T run(PreparedStatement ps) throws SQLException;
    }

    private static <T> T run(DBRoute route, String sql, Work<T> work) {
        try {
            Connection txConnection = TX.connection(route);
            try (Connection own = txConnection == null ? connect(route) : null;
                 PreparedStatement ps = (own == null ? txConnection : own).prepareStatement(sql)) {
                return work.run(ps);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
