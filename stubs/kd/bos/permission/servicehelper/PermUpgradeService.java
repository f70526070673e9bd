package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the Kingdee Cosmic platform's PermUpgradeService: the base of the permission upgrade services.
 */
public class PermUpgradeService {

    protected String printMyStatckTrace(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }
}
