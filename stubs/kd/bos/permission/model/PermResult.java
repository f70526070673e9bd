package kd.bos.permission.model;

/**
 * Stand-in for the Kingdee Cosmic platform's PermResult: whether a permission change went through.
 */
public class PermResult {

    private final boolean ok;

    public PermResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
