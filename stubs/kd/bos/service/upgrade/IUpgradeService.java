package kd.bos.service.upgrade;

/**
 * Stand-in for the Kingdee Cosmic platform's IUpgradeService: what the upgrade tool calls before and after
 * it runs an app's upgrade SQL. Both steps do nothing unless a service overrides them.
 */
public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
