package kd.bos.service.upgrade;

/**
 * Stand-in for the Kingdee Cosmic platform's UpgradeResult: what an upgrade service reports to the upgrade tool.
 */
public class UpgradeResult {

    private String el;
    private String log;
    private String errorInfo;
    private boolean success = true;

    public void setEl(String el) {
        this.el = el;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
