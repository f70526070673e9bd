/*
 * After the upgrade SQL runs, this appends permission item authorization for tbo_pl_provision
 * through PermissionServiceHelper.appendPermItemAuthUpgrade and reports the result. A result that
 * is not ok marks the upgrade unsuccessful and stores the process text as error info.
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
 * 升级时为 tbo_pl_provision 追加权限项授权
 */
public class PlProvisionModifyAuthUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PlProvisionModifyAuthUpgradeService.class);
    /**
     * This static list is shared by every call; its first row repeats tbo_pl_provision with the
     * same two fixed codes and the same empty Long array used for tbo_plinfo.
     */
    private static List<Object[]> param = Arrays.asList(
            new Object[][] { 
                { "tbo_pl_provision", "0=KX5+QVF5+R", "tbo_pl_provision", "4715a0df000000ac", new Long[] {} },
                new Object[] {} });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("process tbo_pl_provision start");
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(param, pProcessInfo);
            
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("process tbo_pl_provision end");
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(Boolean.FALSE);
            String errorInfo = "process tbo_pl_provision Exception";
            logger.warn(errorInfo, e);
            // Because the method throws here instead of returning, callers get a KDBizException
            // whose message joins the fixed text with printMyStatckTrace output, and the warn log
            // keeps the full exception.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }

}
