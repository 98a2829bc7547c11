/*
 * After the "confirm" operation's transaction on evaluation plans, this code maps each plan id to
 * its confirmation opinion. It then marks every srm_score record linked to those plans as ended,
 * stamping it with the current user, the current time and the opinion as termination text. Finally
 * it rechecks each distinct group evaluation plan the confirmed plans belong to.
 * onPreparePropertys makes sure id and cfmopinion are loaded so endOperationTransaction can read
 * them. The group recheck runs whether or not any score records were found.
 */
package kd.scm.srm.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.CommonUtil;

public class SrmEvaPlanEndOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds these fields to the loaded data entities so the getString calls in
        // endOperationTransaction find them.
        fieldKeys.add("id");
        fieldKeys.add("cfmopinion");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals(operationKey, "confirm")) {
            DynamicObject[] objs = e.getDataEntities();
            // Capacity lets objs.length entries fit under the default 0.75 load factor; for
            // example, 3 plans give a capacity of 4.
            Map<String, String> taskMap = new HashMap<>((int) (objs.length / 0.75));
            for (DynamicObject obj : objs) {
                String taskbillId = obj.getString("id");
                String termanition = obj.getString("cfmopinion");
                taskMap.put(taskbillId, termanition);
            }
            this.endAllScoreStatus(taskMap);
        }

    }

    //评估方案确认终止时，将关联的供应商评分单据状态置为已终止，并回写集团评估方案的汇总计算状态
    private void endAllScoreStatus(Map<String, String> taskMap) {

        // The string keys are parsed to longs so they can be used in an "in" filter on taskbillid.
        QFilter qFilter = new QFilter("taskbillid", "in",
                taskMap.keySet().stream().mapToLong(info -> CommonUtil.parseLong(String.valueOf(info))).toArray());
        DynamicObject[] scoreObjs = BusinessDataServiceHelper.load(
                "srm_score",
                "taskbillid,bizstatus,cfmstatus,terminater,terminatedate,termination",
                new QFilter[]{qFilter}
        );

        // With no linked score records there is nothing to save, but the group recheck still runs.
        if (scoreObjs == null || scoreObjs.length == 0) {
            writeBackGroupEvaPlansCalStatus(taskMap);

            return;
        }


        for (DynamicObject scoreObj : scoreObjs) {
            String taskbillId = scoreObj.getString("taskbillid");
            scoreObj.set("bizstatus", SrmScoreStatusEnum.ENDED.getValue());
            scoreObj.set("cfmstatus", SrmScoreStatusEnum.ENDED.getValue());
            scoreObj.set("terminater", RequestContext.get().getUserId());
            scoreObj.set("terminatedate", TimeServiceHelper.now());
            // The opinion is looked up by the score's taskbillid string, which must match the id
            // strings used as map keys.
            scoreObj.set("termination", taskMap.get(taskbillId));

        }
        // All changed score records are saved in one call.
        SaveServiceHelper.save(scoreObjs);

        writeBackGroupEvaPlansCalStatus(taskMap);


    }

    //回写这些评估方案所属的各集团评估方案的汇总计算状态，每个集团评估方案一次
    private void writeBackGroupEvaPlansCalStatus(Map<String, String> taskMap) {
        QFilter filter = new QFilter("id", "in",
                taskMap.keySet().stream().mapToLong(info -> CommonUtil.parseLong(String.valueOf(info))).toArray());
        DynamicObjectCollection srm_evaplans = QueryServiceHelper.query("srm_evaplan", "id,groupevaplanno",
                new QFilter[]{filter});
        Set<Long> groupNos = new HashSet<>(16);
        for (DynamicObject srm_evaplan : srm_evaplans) {
            Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
            // Set.add returns false for a group already seen, so each group is rechecked once. A
            // null or 0 value means the plan has no group.
            if (groupevaplanno != null && groupevaplanno != 0 && groupNos.add(groupevaplanno)) {
                writeBackGroupEvaPlanCalStatus(groupevaplanno);
            }
        }
    }

    //同一集团评估下的方案均不处于A/B状态，且评估结果均为G/Z（至少一条为G）时，将集团评估方案标记为可汇总计算
    private void writeBackGroupEvaPlanCalStatus(long groupevaplanno) {
        // Loads every plan in the group, not only the ones confirmed now.
        DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,bizstatus,groupevaplanno", new QFilter[]{new QFilter("groupevaplanno", "=", groupevaplanno)});

        Set<Long> evaplanIds = new HashSet<>(16);
        boolean wb = true;
        for (DynamicObject evaplan : srm_evaplan) {
            String bizstatus = evaplan.getString("bizstatus");
            // Any plan in status A or B keeps the group from being marked.
            if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
                wb = false;
            }
            long evaplanId = evaplan.getLong("id");
            evaplanIds.add(evaplanId);
        }
        // Score reports are gathered for every plan in the group.
        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "id,bizstatus", new QFilter[]{new QFilter("taskbillid", "in", evaplanIds)});


        boolean bizstatusEqualsG = false;
        for (DynamicObject scorerpt : srm_scorerpt) {
            String bizstatus = scorerpt.getString("bizstatus");
            // For example, reports G, Z, G leave wb true and set bizstatusEqualsG, so the group is
            // marked. Reports G and X clear wb. With no reports, bizstatusEqualsG stays false and
            // nothing is written.
            if (!"G".equals(bizstatus) && !"Z".equals(bizstatus)) {
                wb = false;
                break;
            } else if ("G".equals(bizstatus)) {
                bizstatusEqualsG = true;
            }
        }


        if (wb && bizstatusEqualsG) {
            DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan",
                    "id,billno,billstatus,cansumcalculate",
                    new QFilter[]{new QFilter("id", "=", groupevaplanno)});
            // The flag is only ever set to "1" here, never cleared.
            groupevaplan.set("cansumcalculate", "1");
            SaveServiceHelper.save(new DynamicObject[]{groupevaplan});
        }
    }

}
