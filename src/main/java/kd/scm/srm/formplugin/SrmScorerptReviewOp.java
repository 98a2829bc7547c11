/*
 * Runs the confirm and reject operations of a score report re-review. During the transaction each
 * report's bizstatus becomes the trialed or the untrialed score status. At the end of the
 * transaction the distinct task bill ids go to SrmCommonUtil.setEvaPlanStatus with the trialed
 * plan status and both score statuses. It follows the same path as the approval operation, only
 * with the review statuses and without any follow-up operations.
 */
package kd.scm.srm.formplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @Description 复审确认/驳回 servicePlugin
 */
public class SrmScorerptReviewOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // taskbillid is read at the end of the transaction and bizstatus is written at its start,
        // so both fields are loaded onto the entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("taskbillid");
        fieldKeys.add("bizstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] validExtDataEntities = e.getDataEntities();
        String key = e.getOperationKey();
        // The status is set before the entities are saved; any operation key other than confirm or
        // reject changes nothing.
        for(DynamicObject obj : validExtDataEntities){
            if(StringUtils.equals(key,"confirm")){
                obj.set("bizstatus", SrmScoreStatusEnum.TRIALED.getValue());
            }
            if(StringUtils.equals(key,"reject")){
                obj.set("bizstatus",SrmScoreStatusEnum.UNTRIALED.getValue());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        // A set keeps each plan id once when several reports of one plan are confirmed or rejected
        // together.
        Set<Long> taskbillIds = new HashSet<>();
        if(StringUtils.equals(key,"confirm") || StringUtils.equals(key, "reject")) {
            DynamicObject[] Objs = e.getDataEntities();
            for (DynamicObject obj : Objs) {
                taskbillIds.add(obj.getLong("taskbillid"));
            }
            SrmCommonUtil.setEvaPlanStatus(taskbillIds, SrmEvaPlanStatusEnum.TRIALED.getValue(),
                    SrmScoreStatusEnum.TRIALED.getValue(), SrmScoreStatusEnum.UNTRIALED.getValue());
        }
    }
}
