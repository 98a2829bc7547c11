/*
 * Backs the score report list (srm_scorerpt) and runs the review, approve and direct-approve flow
 * in four steps. A toolbar click is validated first, and the click is only let through when the
 * validator reports nothing. After the matching operation succeeds, the selected reports are
 * locked and a non-modal dynamic form opens with a close callback keyed by the operation id. When
 * that form closes, the locks are released, follow-up operations run according to the returned
 * map, and the list refreshes. The page cache entry "<opId>_ids" is written when the form opens
 * and read when it closes, so the callback works on the rows that were locked rather than on
 * whatever is selected at close time.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.srm.service.list.SrmScoreRptListService;
import kd.scm.srm.service.valid.SrmScoreRptListServiceValid;

public class SrmScorerptList extends AbstractListPlugin {

    /**
     * Created on first use by getServiceValid and then reused for later clicks.
     */
    private SrmScoreRptListServiceValid serviceValid;

    private SrmScoreRptListService srmScoreRptListService;


    /**
     * Adds to the filters supplied by the base class, so only audited reports in one of the six
     * listed business statuses appear.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        List<String> bizStatusList = new ArrayList<>();
        bizStatusList.add(SrmScoreStatusEnum.SCORED.getValue());
        bizStatusList.add(SrmScoreStatusEnum.TRIALED.getValue());
        bizStatusList.add(SrmScoreStatusEnum.UNTRIALED.getValue());
        bizStatusList.add(SrmScoreStatusEnum.APPROVED.getValue());
        bizStatusList.add(SrmScoreStatusEnum.UNAPPROVED.getValue());
        bizStatusList.add(SrmScoreStatusEnum.ENDED.getValue());
        qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()).and(new QFilter("bizstatus", "in", bizStatusList)));
    }

    /**
     * Each handler cancels the click first and re-enables it only after validation passes, so an
     * unvalidated selection never reaches its operation.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "tblreview":
                review(evt);
                break;
            case "tblapprove":
                approve(evt);
                break;
            case "tbldirectapprove":
                directapprove(evt);
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // These action ids are the opId values that openDynamicPage passes to CloseCallBack, so
        // callbacks from other forms are ignored here.
        if ("review".equals(actionId) || "approve".equals(actionId) || "directapprove".equals(actionId)) {
            // Uses the keys cached when the form opened, falling back to the current selection
            // only when the cache is empty.
            Object[] primaryKeyValues = getOpPrimaryKeyValues(actionId);


            // 回调返回数据
            Object returnData = closedCallBackEvent.getReturnData();
            // 解锁
            for (Object primaryKeyValue : primaryKeyValues) {
                // Uses the same group and key that MutexHelper.require used, and runs even when no
                // data is returned, so closing the form without confirming still unlocks the rows.
                MutexHelper.release("srm_scorerpt", actionId, String.valueOf(primaryKeyValue));
            }

            SrmScoreRptListService serviceRpt = getServiceRpt();

            // A null return value skips every follow-up operation, but the list is still refreshed
            // at the end.
            if ("review".equals(actionId) && Objects.nonNull(returnData)) {
                OperateOption option = OperateOption.create();
                OperationServiceHelper.executeOperate("sendmsg", "srm_scorerpt", primaryKeyValues, option);

                serviceRpt.dealReviewReurnData((HashMap<String, Object>) returnData, primaryKeyValues, false);
            }
            if ("approve".equals(actionId) && Objects.nonNull(returnData)) {
                OperateOption option = OperateOption.create();
                // Each operation gets its own copy of the option, so the ishasright flag is passed
                // to both sendapprovemsg and synsupgrade.
                option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));

                OperationServiceHelper.executeOperate("sendapprovemsg", "srm_scorerpt", primaryKeyValues, option.copy());

                serviceRpt.dealApproveReurnData((HashMap<String, Object>) returnData, primaryKeyValues, false);
                Object result = ((HashMap<String, Object>) returnData).get("result");
                // Supplier grade sync and the group plan write-back run only on an "agree" result;
                // any other result stops after the message and return-data handling.
                if (Objects.nonNull(result) && "agree".equals(result.toString())) {
                    OperationServiceHelper.executeOperate("synsupgrade", "srm_scorerpt", primaryKeyValues, option.copy());

                    //更新分组评分计划的计算状态
                    writeBackGroupEvaPlanCalStatus();
                }
            }
            if ("directapprove".equals(actionId) && Objects.nonNull(returnData)) {
                // The returned map must contain both result and cfmOption, because either one
                // missing throws on toString.
                String result = ((HashMap<String, Object>) returnData).get("result").toString();
                OperateOption option = OperateOption.create();
                option.setVariableValue("cfmOption", ((HashMap<String, Object>) returnData).get("cfmOption").toString());
                option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                // Any result other than "agree" runs the reject operation.
                if ("agree".equals(result)) {
                    OperationServiceHelper.executeOperate("directapprove_exec", "srm_scorerpt", primaryKeyValues, option.copy());
                } else {
                    OperationServiceHelper.executeOperate("directreject_exec", "srm_scorerpt", primaryKeyValues, option.copy());
                }

            }
            // Runs for all three action ids so the list shows the statuses after the follow-up
            // operations.
            getView().invokeOperation("refresh");
        }
    }

    /**
     * For example, a cached "101,102" becomes two Long keys, 101 and 102, while an absent or empty
     * entry returns the current selection's keys.
     */
    private Object[] getOpPrimaryKeyValues(String opId) {
        String cachedIds = getPageCache().get(opId + "_ids");
        if (cachedIds == null || cachedIds.isEmpty()) {
            return this.getSelectedRows().getPrimaryKeyValues();
        }
        return Arrays.stream(cachedIds.split(",")).map(Long::valueOf).toArray();
    }

    //更新分组评分计划的计算状态
    private void writeBackGroupEvaPlanCalStatus(){
        // Group plan numbers seen so far, so a group shared by several approved reports is
        // recalculated only once.
        Set<Long> groupPlanNos = new HashSet<>(16);
        for (Object pk : getOpPrimaryKeyValues("approve")) {
            long curId=Long.parseLong(pk.toString());
            DynamicObject curBill = QueryServiceHelper.queryOne("srm_scorerpt", "id,taskbillid", new QFilter[]{new QFilter("id", "=", curId)});
            long taskbillid = curBill.getLong("taskbillid");
            // The report's task bill is looked up as a plain evaluation plan first and as a batch
            // plan only when that finds nothing.
            DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan", "id,groupevaplanno", new QFilter[]{new QFilter("id", "=", taskbillid)});
            if (srm_evaplan == null){
                 srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch", "id,groupevaplanno", new QFilter[]{new QFilter("id", "=", taskbillid)});
            }

            if (srm_evaplan!=null){
                Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
                // Zero means the plan has no group. add returns false for a number already
                // handled, so keys whose plans carry groups 5, 5 and 7 check group 5 once and
                // group 7 once.
                if (groupevaplanno!=null && groupevaplanno!=0 && groupPlanNos.add(groupevaplanno)){
                    writeBackGroupEvaPlanCalStatus(groupevaplanno);
                }
            }
        }
    }
    /**
     * Marks the group plan as ready for summary calculation (cansumcalculate = "1") only when no
     * member plan is still in status A or B and every score report of those plans is in status G
     * or Z.
     */
    private void writeBackGroupEvaPlanCalStatus(long groupevaplanno){
        DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,bizstatus,groupevaplanno", new QFilter[]{new QFilter("groupevaplanno", "=",groupevaplanno)});
        // Falls back to batch plans when no plain evaluation plan belongs to the group.
        if (srm_evaplan==null || srm_evaplan.isEmpty()){
            srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch", "id,bizstatus,groupevaplanno", new QFilter[]{new QFilter("groupevaplanno", "=",groupevaplanno)});
        }
        Set<Long> evaplanIds=new HashSet<>(16);
        boolean wb=true;
        for (DynamicObject evaplan : srm_evaplan) {
            String bizstatus = evaplan.getString("bizstatus");
            if ("A".equals(bizstatus)|| "B".equals(bizstatus)){
                wb=false;
            }
            long evaplanId = evaplan.getLong("id");
            evaplanIds.add(evaplanId);
        }

        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "id,bizstatus", new QFilter[]{new QFilter("taskbillid", "in", evaplanIds)});
        for (DynamicObject scorerpt : srm_scorerpt) {
            String bizstatus = scorerpt.getString("bizstatus");
            // One report outside G and Z is enough to block the write-back, so the scan stops
            // there.
            if (!"G".equals(bizstatus) && !"Z".equals(bizstatus)){
                wb=false;
                break;
            }
        }

        if (wb){
            // Loaded as a full entity rather than a query row because it is saved back.
            DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan", "id,billno,billstatus,cansumcalculate", new QFilter[]{new QFilter("id", "=", groupevaplanno)});
            groupevaplan.set("cansumcalculate","1");
            SaveServiceHelper.save(new DynamicObject[]{groupevaplan});
        }
    }

    /**
     * 初审
     */
    private void review(BeforeItemClickEvent evt) {
        // When nothing is selected the click stays cancelled and no message is shown.
        evt.setCancel(true);
        Object[] billIds = this.getSelectedRows().getPrimaryKeyValues();
        if (billIds.length == 0) {
            return;
        }
        SrmScoreRptListServiceValid serviceValid = getServiceValid();
        // The validator returns its collected reasons; an empty builder means every selected
        // report passed.
        StringBuilder message = serviceValid.valid(billIds, "tblreview");
        if (message.length() > 0) {
            getView().showMessage(ResManager.loadResFormat(ResManager.loadKDString("以下内容不符合初审要求，请重选。", "SrmScorerptList_3", "scm-srm-formplugin"), "SrmScorerptList_3", "scm-srm-formplugin"),
                    message.toString(), MessageTypes.Default);
            // Refreshes after a rejection so the user reselects against current statuses.
            getView().invokeOperation("refresh");
            return;
        }
        evt.setCancel(false);

    }

    /**
     * 核准
     */
    private void approve(BeforeItemClickEvent evt) {
        // There is no empty-selection check here; the validator receives the key array as is.
        evt.setCancel(true);
        Object[] billIds = this.getSelectedRows().getPrimaryKeyValues();
        SrmScoreRptListServiceValid serviceValid = getServiceValid();
        StringBuilder message = serviceValid.valid(billIds, "tblapprove");
        if (message.length() > 0) {
            getView().showMessage(ResManager.loadResFormat(ResManager.loadKDString("以下内容不符合核准要求，请重选。", "SrmScorerptList_4", "scm-srm-formplugin"), "SrmScorerptList_4", "scm-srm-formplugin"),
                    message.toString(), MessageTypes.Default);
            getView().invokeOperation("refresh");
            return;
        }
        evt.setCancel(false);
    }

    /**
     * 直接核准
     */
    private void directapprove(BeforeItemClickEvent evt) {
        evt.setCancel(true);
        Object[] billIds = this.getSelectedRows().getPrimaryKeyValues();
        SrmScoreRptListServiceValid serviceValid = getServiceValid();
        // Validated under the key "directapprove", and shares the approval rejection message.
        StringBuilder message = serviceValid.valid(billIds, "directapprove");
        if (message.length() > 0) {
            getView().showMessage(ResManager.loadResFormat(ResManager.loadKDString("以下内容不符合核准要求，请重选。", "SrmScorerptList_4", "scm-srm-formplugin"), "SrmScorerptList_4", "scm-srm-formplugin"),
                    message.toString(), MessageTypes.Default);
            getView().invokeOperation("refresh");
            return;
        }
        evt.setCancel(false);
    }


    /**
     * 审批操作成功后打开动态表单
     *
     * @param afterDoOperationEventArgs AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The dynamic form opens only after the operation has succeeded, so a failed operation
        // leaves no locks and no cached keys.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            switch (operateKey) {
                //评分审批
                case "review":
                    openDynamicPage("srm_reviewdy", "review");
                    break;
                case "approve":
                    openDynamicPage("srm_approvedy", "approve");
                    break;
                case "directapprove":
                    openDynamicPage("srm_directapprove", "directapprove");
                    break;
                default:
            }
        }
    }

    /**
     * 打开动态表单
     */
    protected void openDynamicPage(String openPageName, String opId) {
        // The map passed to the form carries the selected keys as score_Id, plus the evaluation
        // type when it can be found.
        Map<String, Object> mp = new HashMap<>();
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        //评估类型传值
        DynamicObject dyo = QueryServiceHelper.queryOne("srm_scorerpt", "evatype",
                new QFilter[]{new QFilter("id", "in", Long.parseLong(this.getSelectedRows().getPrimaryKeyValues()[0].toString()))});
        // The evaluation type comes from the first selected report only, and is left out when that
        // report is not found.
        if (Objects.nonNull(dyo)) {
            mp.put("evatype", dyo.get("evatype"));
        }
        mp.put("score_Id", primaryKeyValues);

        // 锁定记录
        List<String> lockedIds = new ArrayList<>();
        // Locking is all or nothing. If the third of three rows fails, the first two are released,
        // the lock message is shown, and neither the cache nor the form is touched.
        for (Object primaryKeyValue : primaryKeyValues) {
            StringBuilder lockMsg = new StringBuilder(16);
            if (!MutexHelper.require("srm_scorerpt", primaryKeyValue, opId, true, lockMsg)) {
                for (String lockedId : lockedIds) {
                    MutexHelper.release("srm_scorerpt", opId, lockedId);
                }
                getView().showErrorNotification(lockMsg.toString());
                return;
            }
            lockedIds.add(String.valueOf(primaryKeyValue));
        }
        // Written only after every lock succeeds; closedCallBack reads it back through
        // getOpPrimaryKeyValues.
        getPageCache().put(opId + "_ids", String.join(",", lockedIds));
        // The callback action id equals opId, which routes the close to the matching branch of
        // closedCallBack.
        OpenFormUtil.openDynamicPage(this.getView(), openPageName, ShowType.NonModal, mp, new CloseCallBack(this, opId));
    }

    protected SrmScoreRptListServiceValid getServiceValid() {
        if (Objects.isNull(serviceValid)) {
            serviceValid = new SrmScoreRptListServiceValid();
            return serviceValid;
        }
        return serviceValid;
    }

    /**
     * Created on first use and reused afterwards, like getServiceValid.
     */
    protected SrmScoreRptListService getServiceRpt() {
        if (Objects.isNull(srmScoreRptListService)) {
            srmScoreRptListService = new SrmScoreRptListService();
            return srmScoreRptListService;
        }
        return srmScoreRptListService;

    }
}
