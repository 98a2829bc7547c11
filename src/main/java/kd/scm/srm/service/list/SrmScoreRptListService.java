/*
 * Applies the result that the review or approval dialog returns ("result" agree/reject,
 * "cfmOption", "supgrade") to the chosen score reports. A first review keeps the opinion in
 * "cfmopinion" and the grade in "supgrade" and moves each report to first review passed (agree)
 * or not passed; an approval keeps them in "auditopinion" and "auditgrade" and moves it to
 * approved or not approved. A plan follows once all its reports are through. With sendMsg the
 * reports' message operation runs as well.
 */
package kd.scm.srm.service.list;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.service.edit.SrmScoreRptMessageService;

public class SrmScoreRptListService {
    public void dealReviewReurnData(HashMap<String, Object> returnData, Object[] pks, boolean sendMsg) {
        deal(returnData, pks, "cfmopinion", "supgrade", SrmScoreStatusEnum.TRIALED, SrmScoreStatusEnum.UNTRIALED,
                SrmEvaPlanStatusEnum.TRIALED);
        if (sendMsg) {
            new SrmScoreRptMessageService().sendmsg(Arrays.asList(pks), String.valueOf(returnData.get("result")), "srm_reviewdy");
        }
    }

    public void dealApproveReurnData(HashMap<String, Object> returnData, Object[] pks, boolean sendMsg) {
        deal(returnData, pks, "auditopinion", "auditgrade", SrmScoreStatusEnum.APPROVED, SrmScoreStatusEnum.UNAPPROVED,
                SrmEvaPlanStatusEnum.APPROVED);
        if (sendMsg) {
            new SrmScoreRptMessageService().sendmsg(Arrays.asList(pks), String.valueOf(returnData.get("result")), "srm_approvedy");
        }
    }

    private void deal(HashMap<String, Object> returnData, Object[] pks, String opinionField, String gradeField,
            SrmScoreStatusEnum passed, SrmScoreStatusEnum failed, SrmEvaPlanStatusEnum planStatus) {
        boolean agree = "agree".equals(String.valueOf(returnData.get("result")));
        Object grade = returnData.get("supgrade");
        DynamicObject[] rpts = BusinessDataServiceHelper.load("srm_scorerpt", "id,taskbillid,bizstatus," + opinionField + "," + gradeField,
                new QFilter[]{new QFilter("id", "in", pks)});
        Set<Long> planIds = new HashSet<>();
        for (DynamicObject rpt : rpts) {
            rpt.set(opinionField, returnData.get("cfmOption"));
            if (grade != null && Long.parseLong(grade.toString()) != 0L) {
                rpt.set(gradeField + "_id", Long.parseLong(grade.toString()));
            }
            rpt.set("bizstatus", (agree ? passed : failed).getValue());
            planIds.add(rpt.getLong("taskbillid"));
        }
        SaveServiceHelper.save(rpts);
        SrmCommonUtil.setEvaPlanStatus(planIds, planStatus.getValue(), passed.getValue(), failed.getValue());
    }
}
