/*
 * Sends the messages of score reports once a dialog has given its result on them: the score
 * report's message operation runs for the reports ("sendapprovemsg" after an approval dialog,
 * srm_approvedy or srm_directapprove; "sendmsg" after a first review), told the result.
 */
package kd.scm.srm.service.edit;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SrmScoreRptMessageService {
    public OperationResult sendmsg(List<?> scoreIds, String result, String entityName) {
        boolean approval = "srm_approvedy".equals(entityName) || "srm_directapprove".equals(entityName);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        option.setVariableValue("result", result);
        return OperationServiceHelper.executeOperate(approval ? "sendapprovemsg" : "sendmsg", "srm_scorerpt",
                scoreIds.toArray(), option);
    }
}
