package kd.bos.db;

/**
 * Stand-in for the Kingdee Cosmic platform's DBRoute: which database a statement goes to.
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
