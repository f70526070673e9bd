package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Kingdee Cosmic platform's DBServiceHelper: unique ids for this run.
 */
public class DBServiceHelper {

    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }
}
