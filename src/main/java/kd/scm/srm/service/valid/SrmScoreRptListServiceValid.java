/*
 * Checks that the score reports chosen for an action meet its requirements: a first review
 * ("tblreview") takes scored reports that are not in a workflow, an approval ("tblapprove")
 * reports that passed first review, a direct approval ("directapprove") reports scored or past
 * first review. Each report that fails gives a line "billno：reason"; none gives an empty text.
 */
package kd.scm.srm.service.valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;

public class SrmScoreRptListServiceValid {
    public StringBuilder valid(Object[] billIds, String action) {
        StringBuilder message = new StringBuilder();
        for (DynamicObject rpt : QueryServiceHelper.query("srm_scorerpt", "id,billno,bizstatus",
                new QFilter[]{new QFilter("id", "in", billIds)})) {
            String reason = reason(rpt, action);
            if (reason != null) {
                message.append(rpt.getString("billno")).append("：").append(reason).append("\r\n");
            }
        }
        return message;
    }

    private String reason(DynamicObject rpt, String action) {
        String status = rpt.getString("bizstatus");
        boolean scored = SrmScoreStatusEnum.SCORED.getValue().equals(status);
        boolean trialed = SrmScoreStatusEnum.TRIALED.getValue().equals(status);
        if ("tblreview".equals(action)) {
            if (WorkflowServiceHelper.inProcess(rpt.getString("id"))) {
                return ResManager.loadKDString("单据已在流程中流转，不能初审。", "SrmScoreRptListServiceValid_0", "scm-srm-common");
            }
            return scored ? null : ResManager.loadKDString("只有已评分的评估报告才能进行初审。", "SrmScoreRptListServiceValid_1", "scm-srm-common");
        }
        if ("tblapprove".equals(action)) {
            return trialed ? null : ResManager.loadKDString("只有初审通过的评估报告才能进行核准。", "SrmScoreRptListServiceValid_2", "scm-srm-common");
        }
        return scored || trialed ? null
                : ResManager.loadKDString("只有已评分或初审通过的评估报告才能直接核准。", "SrmScoreRptListServiceValid_3", "scm-srm-common");
    }
}
