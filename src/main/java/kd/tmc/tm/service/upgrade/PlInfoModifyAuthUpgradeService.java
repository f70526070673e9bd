/*
 * After the upgrade SQL runs, this appends permission item authorization for tbo_plinfo. It passes
 * a fixed parameter list to PermissionServiceHelper.appendPermItemAuthUpgrade and turns the
 * outcome into an UpgradeResult. A failed helper result becomes an unsuccessful result carrying
 * the process text, while exceptions are logged and rethrown.
 */
package kd.tmc.tm.service.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 升级时为 tbo_plinfo 追加权限项授权
 */
public class PlInfoModifyAuthUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PlInfoModifyAuthUpgradeService.class);
    /**
     * This static list is shared by every call and handed to the helper as is; its first row names
     * tbo_plinfo twice beside two fixed codes and an empty Long array.
     */
    private static List<Object[]> param = Arrays.asList(
            new Object[][] { 
                { "tbo_plinfo", "0=KX5+QVF5+R", "tbo_plinfo", "4715a0df000000ac", new Long[] {} },
                new Object[] {} });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level stays warning whether the upgrade succeeds or fails.
        result.setEl("warning");
        try {
            result.setLog("process tbo_plinfo start");
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(param, pProcessInfo);
            
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                // The StringBuilder given to the helper is read here as the error text.
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("process tbo_plinfo end");
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(Boolean.FALSE);
            String errorInfo = "process tbo_plinfo Exception";
            logger.warn(errorInfo, e);
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }

}
