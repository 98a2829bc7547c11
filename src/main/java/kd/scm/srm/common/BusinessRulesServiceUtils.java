/*
 * Calls of the business-rules service (the "pbd" application's IBusinessRulesService), which
 * looks a supplier up in a third-party business register.
 */
package kd.scm.srm.common;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.DispatchServiceHelper;

public class BusinessRulesServiceUtils {
    /**
     * Loads the register's data of the bill for the operation: the service's answer, a map with
     * "success", "data" and "message".
     */
    public static Object load(IDataModel model, Long orgId, String operateKey) {
        return DispatchServiceHelper.invokeBizService("scm", "pbd", "IBusinessRulesService", "load",
                new Object[]{orgId, model.getDataEntityType().getName(), operateKey, model.getDataEntity()});
    }
}
