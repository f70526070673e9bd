package kd.bos.id;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * Stand-in for the Kingdee Cosmic platform's ID: unique ids for this run.
 */
public class ID {

    public static String genStringId() {
        return String.valueOf(DBServiceHelper.genGlobalLongId());
    }
}
