/*
 * Runs the confirm and reject operations on score reports. Inside the transaction each report's
 * bizstatus is set to the approved or the unapproved score status; at the end of the transaction
 * the reports' task bill ids go to SrmCommonUtil.setEvaPlanStatus together with the approved plan
 * status and both score statuses. On confirm it also runs the synsupgrade operation on the same
 * reports with ishasright set to true. It then looks up each report's evaluation plan, and for a
 * plan that belongs to a group plan it checks whether every plan and score report in that group
 * has progressed far enough to mark the group plan as ready for summary calculation.
 */
package kd.scm.srm.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @desc   评审结果确认 op
 */
public class SrmScorerptApproveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both later stages read taskbillid and write bizstatus, so these fields are requested
        // here to be loaded onto the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("taskbillid");
        fieldKeys.add("bizstatus");
        fieldKeys.add("taskbillid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] validExtDataEntities = e.getDataEntities();
        String key = e.getOperationKey();
        // The status is set before the operation saves the entities, so it is stored within the
        // same transaction; operation keys other than confirm and reject leave bizstatus as it
        // was.
        for(DynamicObject obj : validExtDataEntities){
            if(StringUtils.equals(key,"confirm")){
                obj.set("bizstatus", SrmScoreStatusEnum.APPROVED.getValue());
            }
            if(StringUtils.equals(key,"reject")){
                obj.set("bizstatus",SrmScoreStatusEnum.UNAPPROVED.getValue());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        // A set keeps each plan id once when several reports of one plan are processed together.
        Set<Long> taskbillIds = new HashSet<>();
        if(StringUtils.equals(key,"confirm") || StringUtils.equals(key, "reject")) {
            DynamicObject[] Objs = e.getDataEntities();
            for (DynamicObject obj : Objs) {
                taskbillIds.add(obj.getLong("taskbillid"));
            }
            SrmCommonUtil.setEvaPlanStatus(taskbillIds, SrmEvaPlanStatusEnum.APPROVED.getValue(),
                    SrmScoreStatusEnum.APPROVED.getValue(), SrmScoreStatusEnum.UNAPPROVED.getValue());
        }
        if (StringUtils.equals(key,"confirm")){
            // The option carries ishasright as the string "true" into the synsupgrade operation
            // run on all confirmed reports in one call; a copy of the option is passed.
            OperateOption option=OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            List<Object> pkvalues = new ArrayList<Object>(12);
            for (DynamicObject dataEntity : e.getDataEntities()) {
                pkvalues.add(dataEntity.getPkValue());
            }
            OperationServiceHelper.executeOperate("synsupgrade", "srm_scorerpt", pkvalues.toArray(), option.copy());
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(key,"confirm")){
            for (DynamicObject obj : dataEntities) {
                // The task bill id is looked up in srm_evaplan first and, when nothing is found
                // there, in srm_evaplan_batch.
                long taskbillid = obj.getLong("taskbillid");
                //根据taskbillid查询质评方案
                DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan","id,groupevaplanno",new QFilter[]{new QFilter("id", "=", taskbillid)});
                if(srm_evaplan==null){
                    srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch","id,groupevaplanno",new QFilter[]{new QFilter("id", "=", taskbillid)});
                }
                Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
                // A null or zero group plan number means the plan is not part of a group plan, so
                // this report triggers no write-back.
                if (groupevaplanno==null||groupevaplanno==0){
                    continue;
                }
                writeBackGroupEvaPlanCalStatus(groupevaplanno);
            }
        }


    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
    /**
     * @param groupevaplanno 联评方案id
     * @desc 回写联评方案的允许汇总计算字段
     */
    private void writeBackGroupEvaPlanCalStatus(long groupevaplanno) {
        //查询联评方案下质评方案集合
        DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan","id,bizstatus,groupevaplanno",new QFilter[]{new QFilter("groupevaplanno", "=", groupevaplanno)});
        // When no srm_evaplan rows carry this group number, the plans are searched in
        // srm_evaplan_batch instead.
        if (srm_evaplan == null || srm_evaplan.isEmpty()) {
            //可能是质量评估计划批量新增生成的联评方案
            srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch","id,bizstatus,groupevaplanno",new QFilter[]{new QFilter("groupevaplanno", "=", groupevaplanno)});
        }
        // Every plan id is collected so that all score reports under the group can be fetched in
        // one query.
        Set<Long> evaplanIds=new HashSet<>(16);
        //判断此联评方案下的质评方案是否都已经评分 若没有，则不允许计算
        boolean wb=true;
        for (DynamicObject evaplan : srm_evaplan) {
            //判断质评方案的状态是否为A/B
            String bizstatus = evaplan.getString("bizstatus");
            // The loop does not stop at the first "A" or "B" plan, since the remaining ids are
            // still added to evaplanIds.
            if("A".equals(bizstatus)||"B".equals(bizstatus)){
                wb=false;
            }
            long evaplanId = evaplan.getLong("id");
            evaplanIds.add(evaplanId);
        }

        //查询联评方案下所有的评分单集合
        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt","id,bizstatus",new QFilter[]{new QFilter("taskbillid", "in", evaplanIds)});
        // Any report whose bizstatus is neither "G" nor "Z" clears wb, and one is enough, so the
        // loop breaks. Example: plans in "C" and "D" with reports in "G", "Z", "G" keep wb true,
        // and the group plan's cansumcalculate is set to "1".
        for (DynamicObject scorerpt : srm_scorerpt) {
            //判断评分单的状态是否为G/Z
            String bizstatus = scorerpt.getString("bizstatus");
            if(!"G".equals(bizstatus) && !"Z".equals(bizstatus)){
                wb=false;
                break;
            }
        }
        if(wb) {
            //回写联评方案的允许汇总计算字段
            DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan", "id,billno,billstatus,cansumcalculate",new QFilter[]{new QFilter("id", "=", groupevaplanno)});
            groupevaplan.set("cansumcalculate","1");
            SaveServiceHelper.save(new DynamicObject[]{groupevaplan});
        }
    }
}
