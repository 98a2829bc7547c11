/*
 * Ends evaluation plans whose score tasks are all terminated: when a task's termination is
 * confirmed ("cfmstatus" ended), each of the plans given (srm_evaplan, or srm_evaplan_batch) whose
 * every score task (srm_score by "taskbillid") is confirmed ended is set to the ended status.
 */
package kd.scm.srm.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.srm.common.SrmScoreUtil;

public class SrmScoreEndOpService {
    public void setEndEvaPlanStatus(Set<Long> taskbillIds) {
        for (Long planId : taskbillIds) {
            DynamicObjectCollection tasks = QueryServiceHelper.query("srm_score", "id,cfmstatus",
                    new QFilter[]{new QFilter("taskbillid", "=", planId)});
            boolean allEnded = !tasks.isEmpty();
            for (DynamicObject task : tasks) {
                allEnded &= SrmScoreStatusEnum.ENDED.getValue().equals(task.getString("cfmstatus"));
            }
            if (allEnded) {
                SrmScoreUtil.setPlanStatus(planId, SrmEvaPlanStatusEnum.ENDED);
            }
        }
    }
}
