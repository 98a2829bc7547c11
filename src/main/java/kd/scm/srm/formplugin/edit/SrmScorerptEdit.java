/*
 * Fills the read-only views of an evaluation report bill and controls its review, approval and
 * re-scoring actions. On load it turns each non-abstaining scorer row of the srm_score bill that
 * shares the report's id into a row of "entryentity". It then totals those rows per index class,
 * and totals the class rows per index type, which is why the type builder must run after the class
 * builder. Toolbar clicks for review, approve and direct approve are checked first. After the
 * operation succeeds, a per-bill mutex is taken and a child page opens; closedCallBack releases
 * that mutex and runs the follow-up operations. The rescore operation resets chosen scorer scores
 * on srm_score, recomputes its status, moves the linked plan to status "C" and fires a message
 * event.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.PurWorkFlowUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.service.valid.SrmScoreRptListServiceValid;

/**
 * 评估报告编辑界面插件
 */
public class SrmScorerptEdit extends AbstractBillPlugIn implements RowClickEventListener, TabSelectListener {

    private static final String INDEXCLASSENTRY = "indexclassentry";
    private static final String INDEXTYPEENTRY = "indextypeentry";
    /**
     * 指标类型
     */
    private static final String INDEX_INDEXTYPE = "index.indextype";
    /**
     * 指标大类
     */
    private static final String INDEX_INDEXCLASS = "index.indexclass";

    private static final String IDX_INDEXTYPE = "idxtype_detail";

    /**
     * Class-row field for the total after veto and lowest-score rules; the raw sum goes into the
     * finalscore field passed to bulidIndexClassEntry.
     */
    private static final String INDEXCLASS_SUMSCORE = "indexclass_sumscore";

    /**
     * Type-row field for the total after veto and lowest-score rules; indextype_finalscore keeps
     * the raw sum of the class finalscores.
     */
    private static final String INDEXTYPE_SUMSCORE = "indextype_sumscore";

    /**
     * Created on first use by getServiceValid and then reused for the life of this plugin
     * instance.
     */
    private SrmScoreRptListServiceValid serviceValid;
    /**
     * Expands the score bill into grid rows, then builds the class and type summaries from those
     * rows. A new bill has no Long key, so the expansion is skipped and the summaries are built
     * from whatever the grid already holds.
     */
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        final Object object = getModel().getDataEntity().getPkValue();
        if (object instanceof Long) {
            // The report and its srm_score bill share the same primary key, so the report's id
            // loads the score bill directly.
            final DynamicObject detailData = getData((Long) object);
            // Rows are appended to the full data entity's "entryentity" collection, so the summary
            // builders below read them through the same collection.
            final DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            final DynamicObjectCollection entryCollection = detailData.getDynamicObjectCollection("entry");
            DynamicObjectCollection subCollection = null;
            DynamicObject rowDynamicObj = null;
            for (final DynamicObject dynamicObject : entryCollection) {
                subCollection = dynamicObject.getDynamicObjectCollection("subentry");
                for (final DynamicObject subEntry : subCollection) {
                    final boolean abstain = subEntry.getBoolean("abstain");
                    // Abstaining scorers get no grid row, so they add nothing to any class or type
                    // total.
                    if (abstain) {
                        continue;
                    }
                    rowDynamicObj = collection.addNew();
                    rowDynamicObj.set("index", dynamicObject.get("index"));
                    rowDynamicObj.set("sysscore", dynamicObject.get("sysscore"));
                    rowDynamicObj.set("weight", dynamicObject.get("indexweight"));
                    // Dividing by 100 twice turns two percentages into fractions, and division by
                    // a power of ten always ends, so no rounding mode is needed. For example,
                    // score 80, index weight 20 and scorer weight 50 give 80×20×50 = 80000, then
                    // 800, then 8.
                    BigDecimal scorerScore = subEntry.getBigDecimal("score").multiply(dynamicObject.getBigDecimal("indexweight")).multiply(subEntry.getBigDecimal("scorerweight")).divide(BigDecimal.TEN.multiply(BigDecimal.TEN)).divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
                    DynamicObject index = dynamicObject.getDynamicObject("index");
                    Boolean isdeduct = index.getBoolean("isdeduct");
                    // Deduction indexes are stored negative so that plain addition in the class
                    // totals subtracts them.
                    if (isdeduct) {
                        scorerScore = scorerScore.negate();
                    }
                    rowDynamicObj.set("finalscore", scorerScore);
                    rowDynamicObj.set("veto", subEntry.get("scorerveto"));
                    rowDynamicObj.set("scorer", subEntry.get("scorer"));
                    rowDynamicObj.set("scorerweight", subEntry.get("scorerweight"));
                    rowDynamicObj.set("value", subEntry.get("value"));
                    // The stored scorer score is copied as is and only gets its sign flipped for
                    // deduction indexes, unlike finalscore, which is computed above.
                    BigDecimal scorerscore = subEntry.getBigDecimal("scorerscore");
                    if (isdeduct) {
                        scorerscore = scorerscore.negate();
                    }
                    rowDynamicObj.set("scorerscore", scorerscore);
                    rowDynamicObj.set("note", subEntry.get("note"));
                    rowDynamicObj.set("scoreattachment", subEntry.getDynamicObjectCollection("scoreattachment"));
                }
            }
        }
        // The order matters: bulidIndexTypeEntry groups the class rows created here by their type,
        // and the sort runs last so that it only reorders finished rows.
        bulidIndexClassEntry("indexclass_detail", "indexclass_finalscore");
        bulidIndexTypeEntry();
        sortIndexClassEntry();
    }

    /**
     * Orders class rows by the number of their index type. The comparison is on strings, so "10"
     * sorts before "9".
     */
    private void sortIndexClassEntry() {
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection(INDEXCLASSENTRY);
        dynamicObjectCollection.sort((x,y)->{
            return x.getString(IDX_INDEXTYPE + ".number").compareTo(y.getString(IDX_INDEXTYPE + ".number"));
        });
    }

    /**
     * Groups the grid rows by their index's class and adds one class row per group into the given
     * detail and finalscore fields. The raw sum goes into finalscoreId and the ruled total into
     * INDEXCLASS_SUMSCORE.
     */
    private void bulidIndexClassEntry(final String detailId, final String finalscoreId) {
        final DynamicObjectCollection indexCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        final DynamicObjectCollection indexClassCollection = getModel().getDataEntity(true).getDynamicObjectCollection(INDEXCLASSENTRY);
        Map<DynamicObject, List<DynamicObject>> groupByIndexClass = indexCollection.stream().collect(Collectors.groupingBy(x -> x.getDynamicObject(INDEX_INDEXCLASS)));
        if (Objects.isNull(groupByIndexClass)){
            return;
        }
        Set<DynamicObject> classDy = groupByIndexClass.keySet();
        Set<Object> clssIds =classDy.stream().map(x -> x.getPkValue()).collect(Collectors.toSet());
        // Reads the lowestscore flag of every class present in the grid with a single query.
        DynamicObjectCollection classDb = QueryServiceHelper.query("srm_indexclass", "id,lowestscore", new QFilter[]{new QFilter("id", "in", clssIds)});

        // If none of the classes is found, no class rows are added, and bulidIndexTypeEntry then
        // returns early because the class collection is empty.
        if (CollectionUtils.isEmpty(classDb)){
            return;
        }
        Set<Entry<DynamicObject, List<DynamicObject>>> entries = groupByIndexClass.entrySet();
        for (Entry<DynamicObject, List<DynamicObject>> entry : entries) {
            DynamicObject dynamicObject  = indexClassCollection.addNew();
            DynamicObject classDyKey = entry.getKey();
            dynamicObject.set(detailId, classDyKey);
            List<DynamicObject> entryentityValue = entry.getValue();
            BigDecimal sunValue = new BigDecimal(0);
            BigDecimal finalValue = new BigDecimal(0);
            Boolean isclassTypeVeto = false;
            // Every row adds to the raw sum, and any row with veto "2" marks the whole class.
            for (DynamicObject value : entryentityValue) {
                BigDecimal finaScore = value.getBigDecimal("finalscore");
                String veto = value.getString("veto");
                sunValue = sunValue.add(finaScore);
                if("2".equals(veto)){
                    isclassTypeVeto = true;
                }
            }
            Boolean isLowestscore = false;
            // Scans all queried classes for the one whose id equals this group's key.
            for (DynamicObject classDbType : classDb) {
                if (classDyKey.getPkValue().equals(classDbType.get("id"))) {
                    String lowestscore = classDbType.getString("lowestscore");
                    if (!StringUtils.isEmpty(lowestscore) && "2".equals(lowestscore)) {
                        isLowestscore = true;
                    }
                }
            }
            // A class veto forces 0. Otherwise, with lowestscore "2", a negative sum is floored to
            // 0: rows of -3 and +1 give sum -2 and sumscore 0, while finalscore still shows -2.
            if (isclassTypeVeto) {
                finalValue = new BigDecimal(0);
            } else if (sunValue.compareTo(new BigDecimal(0)) < 0 && isLowestscore) {
                finalValue = new BigDecimal(0);
            } else {
                finalValue = sunValue;
            }
            dynamicObject.set(finalscoreId,sunValue);

            dynamicObject.set(INDEXCLASS_SUMSCORE,finalValue);

            // groupingBy only creates non-empty groups, so the first row always exists and gives
            // the class's index type.
            dynamicObject.set(IDX_INDEXTYPE,entryentityValue.get(0).getDynamicObject(INDEX_INDEXTYPE));
        }
    }

    // 构建指标类型Grid数据
    private void bulidIndexTypeEntry() {
        // Builds one row per index type by totalling the class rows that carry that type, so it
        // needs indexclassentry to be filled first.
        final DynamicObjectCollection indexCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        final DynamicObjectCollection indexTypeCollection = getModel().getDataEntity(true).getDynamicObjectCollection(INDEXTYPEENTRY);
        final DynamicObjectCollection indexClassCollection = getModel().getDataEntity(true).getDynamicObjectCollection(INDEXCLASSENTRY);
        Map<DynamicObject, List<DynamicObject>> indexClolleGroupByIndexType = indexCollection.stream().collect(Collectors.groupingBy(x -> x.getDynamicObject(INDEX_INDEXTYPE)));
        if (Objects.isNull(indexClolleGroupByIndexType)){
            return;
        }
        Set<DynamicObject> classDy = indexClolleGroupByIndexType.keySet();
        Set<Object> clssIds =classDy.stream().map(x -> x.getPkValue()).collect(Collectors.toSet());
        // The lowestscore flag for each type is read from srm_indexclass using the ids of the
        // index types.
        DynamicObjectCollection classDb = QueryServiceHelper.query("srm_indexclass", "id,lowestscore", new QFilter[]{new QFilter("id", "in", clssIds)});

        if (CollectionUtils.isEmpty(classDb)){
            return;
        }

        // Keyed by id so that each type can find its own flag row below.
        Map<Object, List<DynamicObject>> classTypeMap = classDb.stream().collect(Collectors.groupingBy(x -> x.get("id")));
        if (CollectionUtils.isEmpty(indexClassCollection) || CollectionUtils.isEmpty(classTypeMap)){
            return;
        }
        // Keys come from the IDX_INDEXTYPE values set on the class rows at the end of
        // bulidIndexClassEntry.
        Map<DynamicObject, List<DynamicObject>> indexClassMapType = indexClassCollection.stream().collect(Collectors.groupingBy(x -> x.getDynamicObject(IDX_INDEXTYPE)));
        Set<Entry<DynamicObject, List<DynamicObject>>> entries = indexClassMapType.entrySet();
        // A single grid row with veto "4" anywhere zeroes the ruled total of every type row.
        List<DynamicObject> vetos = indexCollection.stream().filter(x -> "4".equals(x.getString("veto"))).collect(Collectors.toList());
        Boolean isVeto = false;
        if(!CollectionUtils.isEmpty(vetos)){
            isVeto =true;
        }
        for (Entry<DynamicObject, List<DynamicObject>> entry : entries) {
            DynamicObject dynamicObject = indexTypeCollection.addNew();
            DynamicObject indexType = entry.getKey();
            final List<DynamicObject> indexClassList = entry.getValue();
            BigDecimal sunValue = new BigDecimal(0);
            BigDecimal sunClassValue= new BigDecimal(0);
            BigDecimal finalValue = new BigDecimal(0);
            Boolean isclassTypeVeto = false;
            Boolean isLowestscore = false;
            // The grid rows of this type are looked up again so that a veto of "1" on any of them
            // zeroes only this type.
            List<DynamicObject> indexCollectionsGroup = indexClolleGroupByIndexType.get(indexType);
            for (DynamicObject index : indexCollectionsGroup) {
                String veto = index.getString("veto");
                if ("1".equals(veto)) {
                    isclassTypeVeto = true;
                }
            }


            // The raw class finalscores and the ruled class sumscores are summed separately, so
            // the display keeps both totals.
            for (DynamicObject indexClass : indexClassList) {
                sunValue = sunValue.add(indexClass.getBigDecimal("indexclass_finalscore"));
                sunClassValue =sunClassValue.add(indexClass.getBigDecimal(INDEXCLASS_SUMSCORE));
            }

            List<DynamicObject> classType = classTypeMap.get(indexType.getPkValue());
            if (!CollectionUtils.isEmpty(classType)) {
                String lowestscore = classType.get(0).getString("lowestscore");
                if (!StringUtils.isEmpty(lowestscore) && "2".equals(lowestscore)) {
                    isLowestscore = true;
                }
            }
            // Both veto flags force 0. Otherwise, with lowestscore "2", a negative ruled total is
            // floored: class totals of 5 and -8 give -3, which becomes 0.
            if (isclassTypeVeto || isVeto) {
                finalValue = new BigDecimal(0);
            } else if (sunClassValue.compareTo(new BigDecimal(0)) < 0 && isLowestscore) {
                finalValue = new BigDecimal(0);
            } else {
                finalValue = sunClassValue;
            }

            dynamicObject.set("indextype_finalscore",sunValue);
            dynamicObject.set("indextype_detail",indexType);
            dynamicObject.set(INDEXTYPE_SUMSCORE,finalValue);
        }
    }

    /**
     * Loads the full score bill whose id is the report's own id.
     */
    private DynamicObject getData(final Long billPkId) {
        return BusinessDataServiceHelper.loadSingle(billPkId, "srm_score");
    }

    /**
     * Routes the three toolbar items to validators. Each validator cancels first and un-cancels
     * only at its end, so any early return blocks the click.
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        final String key = evt.getItemKey();
        switch (key) {
            case "bar_review":
                review(evt);
                break;
            case "bar_approve":
                approve(evt);
                break;
            case "bardirectapprove":
                directapprove(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 功能描述：直接核准校验
     *
     * @param evt
     */
    private void directapprove(final BeforeItemClickEvent evt) {
        // Cancelling up front means a failed check only needs to return.
        evt.setCancel(true);
        Object[] billIds = {this.getModel().getDataEntity().getPkValue()};
        // 单据支持范围校验
        SrmScoreRptListServiceValid serviceValid = getServiceValid();
        // A non-empty message means the bill fails the direct-approve rules; the message is shown
        // and the form is refreshed.
        StringBuilder message = serviceValid.valid(billIds, "directapprove");
        if (message.length() > 0) {
            getView().showMessage(ResManager.loadResFormat(ResManager.loadKDString("以下内容不符合核准要求，请重选。", "SrmScorerptEdit_2", "scm-srm-formplugin", new Object[]{}), "SrmScorerptList_4", "scm-srm-formplugin", new Object[]{}), message.toString(), MessageTypes.Default);
            getView().invokeOperation("refresh");
            return;
        }
        evt.setCancel(false);
    }

    /**
     * Creates the validator on first call and returns the same instance afterwards.
     */
    protected SrmScoreRptListServiceValid getServiceValid() {
        if (Objects.isNull(serviceValid)) {
            serviceValid = new SrmScoreRptListServiceValid();
        }
        return serviceValid;
    }

    /**
     * Handles the child pages opened after review, approve or direct approve. The mutex taken for
     * that action and bill is always released, even when the page returns no data. Follow-up
     * operations run only when data came back, and the form is refreshed either way.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("approve") || actionId.equals("review") || actionId.equals("directapprove")) {
            final String billId = getModel().getDataEntity().getPkValue().toString();
            MutexHelper.release("srm_scorerpt", actionId, billId);
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                if ("review".equals(actionId)) {
                    final OperateOption option = OperateOption.create();
                    OperationServiceHelper.executeOperate("sendmsg", "srm_scorerpt", new Object[]{getModel().getDataEntity().getPkValue()}, option);
                }
                if ("approve".equals(actionId)) {
                    final OperateOption option = OperateOption.create();
                    OperationServiceHelper.executeOperate("sendapprovemsg", "srm_scorerpt", new Object[]{getModel().getDataEntity().getPkValue()}, option);
                }
                if ("directapprove".equals(actionId) && Objects.nonNull(returnData)) {
                    // The direct-approve page must return a HashMap holding both "result" and
                    // "cfmOption"; a missing key would fail on toString.
                    String result = ((HashMap) returnData).get("result").toString();
                    // 调用动态单据核准的操作
                    final OperateOption option = OperateOption.create();
                    // 标记当前用户具备核准的权限
                    option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                    option.setVariableValue("cfmOption", ((HashMap) returnData).get("cfmOption").toString());
                    // Only "agree" runs directapprove_exec; any other result runs
                    // directreject_exec with the same options.
                    if ("agree".equals(result)) {
                        OperationServiceHelper.executeOperate("directapprove_exec", "srm_scorerpt",
                                new Object[]{getModel().getDataEntity().getPkValue()}, option.copy());
                    } else {
                        OperationServiceHelper.executeOperate("directreject_exec", "srm_scorerpt",
                                new Object[]{getModel().getDataEntity().getPkValue()}, option.copy());
                    }
                }
            }
            getView().invokeOperation("refresh");
            // Runs after the refresh so that the tab state reflects the reloaded status.
            SrmCommonUtil.setScoreRptTabStatus(getView(), this.getModel());
        }
    }

    /**
     * Allows the initial review only for a saved bill that is not in a workflow and whose stored
     * status is SCORED.
     */
    private void review(final BeforeItemClickEvent evt) {
        evt.setCancel(true);
        final DynamicObject obj = getModel().getDataEntity();
        if (obj == null) {
            return;
        }
        // The status is read from the database rather than the model, so a change made in another
        // session is seen. A key of 0 means the bill was never saved.
        final long billId = (Long) obj.getPkValue();
        final DynamicObject dynamicObject = QueryServiceHelper.queryOne(getModel().getDataEntityType().getName(), "bizstatus", new QFilter[]{new QFilter("id", "=", billId)});
        if (billId == 0 || Objects.isNull(dynamicObject)) {
            return;
        }
        // A bill that is already in a workflow cannot be reviewed from here.
        if (WorkflowServiceHelper.inProcess(obj.getPkValue().toString())) {
            getView().showTipNotification(ResManager.loadKDString("单据已在流程中流转，不能初审。", "SrmScorerptEdit_3", "scm-srm-formplugin", new Object[0]));
            return;
        }
        final String bizStatus = dynamicObject.getString("bizstatus");
        if (bizStatus == null) {
            return;
        }
        if (!bizStatus.equals(SrmScoreStatusEnum.SCORED.getValue())) {
            getView().showTipNotification(ResManager.loadKDString("只有已评分的评估报告才能进行初审。", "SrmScorerptEdit_0", "scm-srm-formplugin", new Object[0]));
            getView().invokeOperation("refresh");
            return;
        }
        evt.setCancel(false);
    }

    /**
     * Same pattern as review, but requires the stored status TRIALED and does not check for a
     * running workflow.
     */
    private void approve(final BeforeItemClickEvent evt) {
        evt.setCancel(true);
        final DynamicObject obj = getModel().getDataEntity();
        if (obj == null) {
            return;
        }
        final long billId = (Long) obj.getPkValue();
        // 根据ID获取当前BIZSTATUS
        final DynamicObject dynamicObject = QueryServiceHelper.queryOne(getModel().getDataEntityType().getName(), "bizstatus", new QFilter[]{new QFilter("id", "=", billId)});
        if (billId == 0 || Objects.isNull(dynamicObject)) {
            return;
        }
        final String bizStatus = dynamicObject.getString("bizstatus");
        if (bizStatus == null) {
            return;
        }
        if (!bizStatus.equals(SrmScoreStatusEnum.TRIALED.getValue())) {
            getView().showTipNotification(ResManager.loadKDString("只有初审通过的评估报告才能进行核准。", "SrmScorerptEdit_1", "scm-srm-formplugin", new Object[0]));
            getView().invokeOperation("refresh");
            return;
        }
        evt.setCancel(false);
    }

    /**
     * Sets the tab state, then hides the right panel of the split container when PurWorkFlowUtils
     * reports no approval.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        SrmCommonUtil.setScoreRptTabStatus(getView(), this.getModel());
        SplitContainer splitContainer = this.getView().getControl("splitcontainerap");
        if (PurWorkFlowUtils.isNoApproval(this.getView(), this.getModel())) {
            splitContainer.hidePanel(SplitDirection.right, true);
        } else {
            splitContainer.hidePanel(SplitDirection.right, false);
        }
    }

    /**
     * Runs only after a successful operation. For each of the three actions it passes the
     * evaluation type, takes the bill's mutex under the operation key, and opens the matching
     * page. The lock comes before the page because closedCallBack releases it under the same key.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Unboxing needs a Long key, so a saved bill is assumed here.
        final long billId = (long) getModel().getDataEntity().getPkValue();
        final Map<String, Object> mp = new HashMap<>();
        final StringBuilder lockInfo = new StringBuilder(16);
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            switch (operateKey) {
                case "review":
                    // 初审互斥
                    final DynamicObject evatype = getModel().getDataEntity().getDynamicObject("evatype");
                    if (evatype != null) {
                        mp.put("evatype", evatype.getString("id"));
                    }
                    // If another session holds the lock, lockInfo carries its message and no page
                    // is opened.
                    if (!MutexHelper.require("srm_scorerpt", billId, "review", true, lockInfo)) {
                        getView().showErrorNotification(lockInfo.toString());
                        break;
                    }
                    OpenFormUtil.openBillPage(getView(), "srm_review", billId, BillOperationStatus.EDIT, ShowType.Modal, mp, new CloseCallBack(this, "review"));
                    break;
                case "approve":
                    // 核准互斥
                    final DynamicObject evatypeApprove = getModel().getDataEntity().getDynamicObject("evatype");
                    if (evatypeApprove != null) {
                        mp.put("evatype", evatypeApprove.getString("id"));
                    }
                    if (!MutexHelper.require("srm_scorerpt", billId, "approve", true, lockInfo)) {
                        getView().showErrorNotification(lockInfo.toString());
                        break;
                    }
                    OpenFormUtil.openBillPage(getView(), "srm_approve", billId, BillOperationStatus.EDIT, ShowType.Modal, mp, new CloseCallBack(this, "approve"));
                    break;

                case "directapprove":
                    // 直接核准互斥
                    final DynamicObject evatypeDirectApprove = getModel().getDataEntity().getDynamicObject("evatype");
                    if (evatypeDirectApprove != null) {
                        mp.put("evatype", evatypeDirectApprove.getString("id"));
                    }
                    if (!MutexHelper.require("srm_scorerpt", billId, "directapprove", true, lockInfo)) {
                        getView().showErrorNotification(lockInfo.toString());
                        break;
                    }
                    // openDynamicPage requests the same lock again and ignores the result of that
                    // second request.
                    openDynamicPage("srm_directapprove", "directapprove");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens a non-modal dynamic page that gets the evaluation type read from the stored report
     * plus the key array under "score_Id". The opId becomes the callback id that closedCallBack
     * uses to pick the follow-up.
     */
    protected void openDynamicPage(final String openPageName, final String opId) {
        final Map<String, Object> mp = new HashMap<>();
        final Object[] primaryKeyValues = new Object[]{this.getModel().getDataEntity().getPkValue()};
        final DynamicObject dyo = QueryServiceHelper.queryOne("srm_scorerpt", "evatype", new QFilter[]{new QFilter("id", "=", Long.parseLong(getModel().getDataEntity().getPkValue().toString()))});
        if (Objects.nonNull(dyo)) {
            mp.put("evatype", dyo.get("evatype"));
        }
        mp.put("score_Id", primaryKeyValues);
        for (Object primaryKeyValue : primaryKeyValues) {
            MutexHelper.require("srm_scorerpt", primaryKeyValue, opId, true, new StringBuilder(16));
        }
        OpenFormUtil.openDynamicPage(getView(), openPageName, ShowType.NonModal, mp, new CloseCallBack(this, opId));
    }

    /**
     * For rescore, resets the selected scorer scores, cancels the operation if nothing was reset,
     * and otherwise notifies the scorers. When the bill is in a workflow, it returns without
     * resetting or cancelling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("rescore".equals(operateKey)) {
            // 判断单据是否在流程中
            if (WorkflowServiceHelper.inProcess(getModel().getDataEntity(true).getPkValue().toString())) {
                return;
            }
            // 判断选中指标是否有评分过,有则退回重评
            if (!this.reScore()) {
                args.setCancel(true);
            } else {
                // The selection is read again because reScore does not return which rows it reset.
                EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
                int[] selectRows = grid.getSelectRows();
                DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
                StringBuilder scorers = new StringBuilder();
                // Includes every selected row whose scoretype is not "9", even rows reScore
                // reported as already returned, and a scorer id repeats once per selected row.
                for (int rowIndex : selectRows) {
                    long scorerId = entryentity.get(rowIndex).getLong("scorer.id");
                    String scoretype = entryentity.get(rowIndex).getString("index.scoretype");
                    if (!"9".equals(scoretype)) {
                        if (scorers.length() > 0) {
                            scorers.append(",");
                        }
                        scorers.append(scorerId);
                    }
                }
                if (scorers.length() > 0) {
                    //发送消息
                    Map<String, String> param = new HashMap<>(16);
                    Object pkValue = getModel().getDataEntity().getPkValue();
                    param.put("businesskey", pkValue.toString());
                    param.put("rptbillid", pkValue.toString());
                    param.put("rptparam", scorers.toString());
                    param.put("taskbillno", getModel().getDataEntity().getString("billno"));
                    param.put("taskname", getModel().getDataEntity().getString("name"));
                    String json = JacksonJsonUtil.toJSON(param);
                    EventServiceHelper.triggerEventSubscribe("srm_scorerpt_msg_rescore", json);
                }
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Splits the selected rows whose scoretype is not "9" into those whose scorer has scored the
     * index (reset) and those that have not (already returned), then clears the reset ones. Row
     * numbers in the messages are 1-based: if rows 0 and 2 are selected and only row 0 was scored,
     * the messages show 1 and 3. Returns true only when at least one row was reset.
     */
    private boolean reScore() {
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
        // 获取选中行
        int[] selectRows = grid.getSelectRows();
        // With no selection, nothing is reset and the caller cancels the operation.
        if (selectRows.length == 0) {
            return false;
        }
        // 收集选中行的评委
        Map<Long, Set<Long>> scoreAndIndexMap = new HashMap<>(16);
        StringBuilder failIndexStr = new StringBuilder();
        StringBuilder successIndexStr = new StringBuilder();
        for (int rowIndex : selectRows) {
            long indexId = entryentity.get(rowIndex).getLong("index.id");
            long scorerId = entryentity.get(rowIndex).getLong("scorer.id");
            String scoretype = entryentity.get(rowIndex).getString("index.scoretype");
            if (!"9".equals(scoretype)) {
                // True when srm_score has this scorer marked as scored on this index, so the score
                // can still be withdrawn.
                boolean isRescore = isRescore(indexId, scorerId);
                if (!isRescore) {
                    if (failIndexStr.length() > 0) {
                        failIndexStr.append("、");
                    }
                    failIndexStr.append(rowIndex + 1);
                    continue;
                } else {
                    if (successIndexStr.length() > 0) {
                        successIndexStr.append("、");
                    }
                    successIndexStr.append((rowIndex + 1));
                }
                // 把评委ID放入MAP,去除重复评委
                Set<Long> scorerIdSet = scoreAndIndexMap.get(indexId);
                if (scorerIdSet == null) {
                    Set<Long> idSet = new HashSet<>(8);
                    idSet.add(scorerId);
                    scoreAndIndexMap.put(indexId, idSet);
                } else {
                    scorerIdSet.add(scorerId);
                    scoreAndIndexMap.put(indexId, scorerIdSet);
                }
            }
        }

        // 清除选中指标的评委评分
        clearScore(scoreAndIndexMap);
        StringBuilder successMsg = new StringBuilder();
        if (successIndexStr.length() > 0) {
            successMsg.append(ResManager.loadResFormat(ResManager.loadKDString("第%1行指标退回重评成功。", "SrmScorerptEdit_4", "scm-srm-formplugin", new Object[0]), "SrmScorerptEdit_2", "scm-srm-formplugin", new Object[]{successIndexStr}));
        }
        if (failIndexStr.length() > 0) {
            successMsg.append(ResManager.loadResFormat(ResManager.loadKDString("第%1行指标已退回给对应评委重新评分，无需退回重评。", "SrmScorerptEdit_5", "scm-srm-formplugin", new Object[0]), "SrmScorerptEdit_2", "scm-srm-formplugin", new Object[]{failIndexStr}));
        }
        if (successMsg.length() > 0) {
            // A success toast appears only when no row failed; a mixed result becomes a tip. Both
            // stay for 3000 ms.
            if (failIndexStr.length() == 0) {
                getView().showSuccessNotification(successMsg.toString(), 3000);
            } else {
                getView().showTipNotification(successMsg.toString(), 3000);
            }
        }
        return successIndexStr.length() > 0;
    }

    /**
     * Checks on the stored score bill, not the grid, so a score withdrawn elsewhere counts as
     * already returned.
     */
    private boolean isRescore(long indexId, long scorerId) {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        return QueryServiceHelper.exists("srm_score", new QFilter[]{new QFilter("id", "=", pkValue).and("entry.index", "=", indexId).and("entry.subentry.scorer", "=", scorerId).and("entry.subentry.scorerscored", "=", true)});
    }

    /**
     * Loads only the listed fields of the score bill. For each mapped index it zeroes the index
     * scores, clears indexscored and sets veto "9", and it unmarks only the chosen scorers. It
     * then saves the bill and sets the linked plan to status "C".
     */
    private void clearScore(Map<Long, Set<Long>> scoreAndIndexMap) {
        if(scoreAndIndexMap.size() ==0){
            return;
        }
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        DynamicObject srm_score = BusinessDataServiceHelper.loadSingle("srm_score", "id,billno,billstatus,lastupdateuser,lastupdatetime,scheme,bizbilltype,finishdate,bizstatus," +
                "taskbillid,entry.index,entry.veto,entry.manscore,entry.finalscore,entry.indexscored," +
                "subentry.scorer,subentry.value,subentry.score,subentry.scorerscore,subentry.scorerveto,subentry.scorerscored", new QFilter[]{new QFilter("id", "=", pkValue)});
        // 清除指标评分（置空）
        DynamicObjectCollection entry = srm_score.getDynamicObjectCollection("entry");
        // Clearing the finish date marks the score bill as no longer complete.
        srm_score.set("finishdate", null);
        for (DynamicObject entryRow : entry) {
            long indexId = entryRow.getLong("index.id");
            if (!scoreAndIndexMap.containsKey(indexId)) {
                continue;
            }
            entryRow.set("manscore", new BigDecimal(0));
            entryRow.set("finalscore", new BigDecimal(0));
            entryRow.set("indexscored", false);
            entryRow.set("veto", "9");
            // 该指标下选中的评委
            Set<Long> scorerIdSet = scoreAndIndexMap.get(indexId);
            //清除评委评分
            DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
            // Other scorers on the same index keep their scored flag, even though the index totals
            // above are zeroed.
            for (DynamicObject subEntryRow : subentry) {
                long scorerId = subEntryRow.getLong("scorer.id");
                if(scorerIdSet != null && scorerIdSet.contains(scorerId)){
                    subEntryRow.set("scorerveto", null);
                    subEntryRow.set("scorerscored", false);
                }
            }
        }
        // The status becomes "B" only when no subentry on the bill is still marked scored,
        // otherwise "C". The inner break only ends the current entry, but the flag is already
        // false by then.
        boolean bizstatusEqB = true;
        for (DynamicObject entryRow : entry) {
            DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
            for (DynamicObject subEntryRow : subentry) {
                boolean scorerscored = subEntryRow.getBoolean("scorerscored");
                if(!scorerscored){
                    continue;
                }
                bizstatusEqB =false;
                break;
            }
        }
        if(bizstatusEqB){
            srm_score.set("bizstatus", "B");
        }else{
            srm_score.set("bizstatus", "C");
        }
        // 保存评估报告
        SaveServiceHelper.save(new DynamicObject[]{srm_score});
        // 同步修改供应商评估通知单的业务状态为C
        long taskbillid = srm_score.getLong("taskbillid");
        // taskbillid is looked up first as srm_evaplan, then as srm_evaplan_batch; if neither
        // exists, only the score bill changes.
        DynamicObject srm_evaplan = BusinessDataServiceHelper.loadSingle("srm_evaplan", "id,bizstatus", new QFilter[]{new QFilter("id", "=", taskbillid)});
        if (srm_evaplan == null) {
            srm_evaplan = BusinessDataServiceHelper.loadSingle("srm_evaplan_batch", "id,bizstatus", new QFilter[]{new QFilter("id", "=", taskbillid)});
        }
        if (srm_evaplan != null) {
            srm_evaplan.set("bizstatus", "C");
            // 保存供应商评估通知单
            SaveServiceHelper.save(new DynamicObject[]{srm_evaplan});
        }
    }

    /**
     * Runs before the grid is bound, so the blanked values only affect what is shown.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.getView().getPageId();
        super.beforeBindData(e);
        // 值为-1时清空显示
        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entry) {
            BigDecimal value = dynamicObject.getBigDecimal("value");
            // compareTo ignores scale, so -1.00 is matched as well as -1.
            if(Objects.nonNull(value) && value.compareTo(new BigDecimal(-1)) ==0){
                dynamicObject.set("value", null);
            }
        }
    }

    /**
     * Turning off the data-change check means closing the form never prompts about unsaved
     * changes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(Boolean.FALSE);
    }

    /**
     * Hooks the grid and the tab to this plugin and registers the "rescore" control for clicks.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
        grid.addClickListener(this);
        grid.addItemClickListener(this);
        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);
        addClickListeners("rescore");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        return;
    }

    /**
     * bar_rescore is enabled only while "indextab" is selected, and selecting any other tab
     * disables it.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("indextab".equals(tabKey)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"bar_rescore"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_rescore"});
        }
        int unused = 1;
    }
}
