package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/**
 * Stand-in for the kd.tmc.fbp library's DBRouteConst: the treasury database route.
 */
public class DBRouteConst {

    public static final DBRoute TC = new DBRoute("tc");
}
