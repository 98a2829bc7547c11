/*
 * Form plugin for the supplier approval bill. It links the bill to an aptitude exam record
 * (aptitudeno) and switches between two behaviours using SrmCommonUtil.enableNewAccessFlow. Under
 * the new flow, each entry row gets access-node sub-rows rebuilt from the exam record. Under the
 * old flow, the sample, trial and scene fields are shown and sample/material completion is
 * checked. F7 hooks chain the choices from org to supplier to aptitudeno to sceneno. The toolbar
 * submit runs conflict and row checks, saves unsaved bills, and then cancels, asks the user, or
 * submits; a Yes in confirmCallBack deletes the failing rows and submits.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.BaseDataViewDetailUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.common.SrmCommUtil;
import kd.scm.srm.common.constant.SrmConstant;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;
import kd.scm.srm.service.ISrmMultiTimesSupApproveService;
import kd.scm.srm.service.SrmMultiTimesSupApproveService;
import kd.sdk.scm.srm.extpoint.ISrmAccessNodeService;

/**
 * 应用描述： 供应商资审表单插件
 */
public class SrmSupApproveEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Node info is rebuilt only on save and submit, so the stored sub-rows match the exam
        // record's node state at that moment rather than when the bill was opened.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            if(SrmCommonUtil.enableNewAccessFlow()) {
                //设置节点访问信息
                setAccessNodeInfo();
            }
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The flag picks the field set. The new flow hides the sample, trial and scene fields. The
        // old flow applies the sceneno mandatory rule, shows the sample and trial fields, and
        // hides the pl_nodeaccess panel.
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if(enableNewAccessFlow) {
            getView().setVisible(false, "sampleno", "testresult", "tryno", "tryresult", "sceneno");
        }else {
            SrmBillEditUtil.setScenenoMustinput(this.getModel(), this.getView());
            getView().setVisible(true, "sampleno", "testresult", "tryno", "tryresult");
            getView().setVisible(false, "pl_nodeaccess");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each view-detail hook cancels the default detail view and opens the referenced record in
        // its own form, passing the clicked pk and that form's id. sceneno, sampleno and tryno
        // follow the same pattern.
        BasedataEdit aptitudeno = (BasedataEdit) this.getControl("aptitudeno");
        aptitudeno.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(
                    BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(),
                            "srm_aptitudeexam", "srm_aptitudeexam"));
        });
        BasedataEdit sceneno = (BasedataEdit) this.getControl("sceneno");
        sceneno.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(
                    BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(),
                            "srm_sceneexam", "srm_sceneexam"));
        });
        // sceneno also gets the list filter from beforeF7Select, which limits its choices to scene
        // exams of the current aptitude record.
        sceneno.addBeforeF7SelectListener(this::beforeF7Select);
        BasedataEdit sampleno = (BasedataEdit) this.getControl("sampleno");
        sampleno.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(
                    BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(),
                            "srm_sampleexam", "srm_sampleexam"));
        });

        BasedataEdit tryno = (BasedataEdit) this.getControl("tryno");
        tryno.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(
                    BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(),
                            "srm_materialexam", "srm_materialexam"));
        });
        //供应商及采购组织联动
        SrmCommUtil.addValidatePreValueBeforeF7Listener(this, "supplier", "org");
        // 资审单号根据供应商过滤
        SrmCommUtil.addValidatePreValueBeforeF7Listener(this, "aptitudeno", "supplier");
        //现场审查单根据资审单号过滤
        SrmCommUtil.addValidatePreValueBeforeF7Listener(this, "sceneno", "aptitudeno");
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "org":
            case "supplier":
                // A new org or supplier invalidates the chosen aptitude record, so the work goes
                // to SrmBillEditUtil.setAptitudeNo with the flag keys isapprove and hasapprove.
                SrmBillEditUtil.setAptitudeNo(getModel(), "isapprove", "hasapprove");
                break;
            case "aptitudeno":
                AbstractFormDataModel currModel = (AbstractFormDataModel) this.getModel();
                // The true argument fetches the entity together with its entry rows, which the
                // emptiness check below needs.
                DynamicObject dataEntity = currModel.getDataEntity(true);
                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                // Sub-rows were built for the previous aptitude record, so they are dropped
                // whenever entry rows exist; with no entry rows there is nothing to clear.
                if (entryentity != null && !entryentity.isEmpty()) {
                    currModel.deleteEntryData("subentryentity");
                }
                // 设置品类
                SrmBillEditUtil.setCategory(currModel);
                boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
                if(enableNewAccessFlow) {
                    //设置节点访问信息
                    setAccessNodeInfo();
                }else {
                    SrmBillEditUtil.setScenenoMustinput(this.getModel(), this.getView());
                    // Under the old flow, a scene exam chosen for the previous aptitude record no
                    // longer fits the sceneno filter, so the field is reset.
                    getModel().setValue("sceneno", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置访问节点信息
     */
    private void setAccessNodeInfo() {
        DynamicObject billObj = getModel().getDataEntity(true);
        // A pk of 0 means no aptitude record is chosen. In that case, and when the record cannot
        // be loaded, the method returns and leaves existing sub-rows untouched.
        long aptitudeId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("aptitudeno"));
        if (aptitudeId == 0) {
            return;
        }
        DynamicObject aptitudeObj = BusinessDataServiceHelper.loadSingle(aptitudeId, "srm_aptitudeexam");
        if (aptitudeObj == null) {
            return;
        }
        DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("entryentity");
        List<DynamicObject> nodeList = new ArrayList<>(5);
        // getNodeServcieMap fills nodeList as a side effect, in the exam record's node order, and
        // returns the service for each bizobject_id.
        Map<String, ISrmAccessNodeService> nodeServcieMap = getNodeServcieMap(aptitudeObj, nodeList);
        // When the exam record has no displayable nodes, existing sub-rows are kept and no refresh
        // happens.
        if (!nodeServcieMap.isEmpty()) {
            for (DynamicObject entry : entryentity) {
                DynamicObjectCollection rowentity = entry.getDynamicObjectCollection("subentryentity");
                // Every entry row's sub-entry is cleared and refilled with one sub-row per node,
                // in nodeList order. For example, 3 entry rows and 2 nodes give 6 sub-rows in
                // total.
                rowentity.clear();
                for (DynamicObject node : nodeList) {
                    DynamicObject dynamicObject = rowentity.addNew();
                    String objectnumber = node.getString("bizobject_id");
                    dynamicObject.set("accessnode", node);
                    ISrmAccessNodeService nodeService = nodeServcieMap.get(objectnumber);
                    // A node without a service class maps to null, so its sub-row holds only the
                    // node reference with no bill number or status set.
                    if (nodeService != null) {
                        nodeService.setNodeBillnoAndStatus(objectnumber, aptitudeId, dynamicObject, entry);
                    }
                }
            }
            // The rows were changed on the data entity directly instead of through setValue, so
            // the whole view is refreshed to show them.
            getView().updateView();
        }
    }

    /**
     * 获取业务对象的访问节点信息
     *
     * @param aptitudeObj
     * @param nodeList
     * @return
     */
    private Map<String, ISrmAccessNodeService> getNodeServcieMap(DynamicObject aptitudeObj, List<DynamicObject> nodeList) {
        // The map is sized to the node-entry count. For a duplicate bizobject_id, nodeList keeps
        // both nodes but the map keeps the service of the last one.
        DynamicObjectCollection entryentity = aptitudeObj.getDynamicObjectCollection(SrmConstant.ENTRY_NODE);
        Map<String, ISrmAccessNodeService> nodeServcieMap = new HashMap<>(entryentity.size());
        for (DynamicObject entry : entryentity) {
            DynamicObject accessnode = entry.getDynamicObject("accessnode");
            String objectnumber = accessnode.getString("bizobject_id");
            // Nodes for the aptitude exam itself and for this approval bill are skipped, so they
            // get neither a sub-row nor a service.
            if ("srm_aptitudeexam".equals(objectnumber) || "srm_supapprove".equals(objectnumber)) {
                //资格预审和供应商资审不用展示
                continue;
            }
            nodeList.add(accessnode);
            String serviceclass = accessnode.getString("serviceclass");
            ISrmAccessNodeService nodeService = null;
            if (StringUtils.isNotBlank(serviceclass)) {
                // The service is created by class name through TypesContainer; a blank class name
                // stores null in the map.
                nodeService = (ISrmAccessNodeService) TypesContainer.createInstance(serviceclass);
            }
            nodeServcieMap.put(objectnumber, nodeService);
        }
        return nodeServcieMap;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Only barsubmit is handled here, and this handler triggers the submit itself through
        // invokeOperation.
        if (StringUtils.equals("barsubmit", key)) {
            //如果品类分录行已存在其他供应商的生效单，则提示并不可提交
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            // Orgs that use category configuration go through the category conflict and row
            // checks. All other orgs go through the old-flow sample/material check.
            if(SrmCategoryConfigUtil.isCategory(org)){
                DynamicObject billObj = getModel().getDataEntity(true);
                // With an empty aptitudeno in this branch, nothing runs: no checks, no message and
                // no submit.
                if (billObj.getDynamicObject("aptitudeno") != null){
                    Long aptitudeNoId = Long.parseLong(billObj.getDynamicObject("aptitudeno").getLong("number")+"");
                    // The result map carries succed, hasMsg, message and indexList; the literal
                    // "6" is passed through unchanged.
                    Map<String, Object> resultMap = SrmBillVerifyUtil.verifySubmitedCategory("6", aptitudeNoId, billObj);
                    // When succed is false, no row can be submitted, so the message is shown and
                    // the click is cancelled.
                    if (!((boolean) resultMap.get("succed"))){
                        getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("所有分录行已在其他供应商生效单中存在，无法提交。%1", "SrmSupApproveEdit_8", "scm-srm-formplugin", new Object[0]), "SrmSupApproveEdit_8", "scm-srm-formplugin", new Object[]{resultMap.get("message").toString()}), MessageBoxOptions.OK);
                        getView().updateView();
                        evt.setCancel(true);
                        return;
                    }
                    if ((boolean) resultMap.get("hasMsg")){
                        DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("entryentity");
                        List<Integer> indexList = (ArrayList<Integer>)resultMap.get("indexList");
                        // Rows are removed from the last index backwards so that each removal does
                        // not shift the rows still to be removed. With an ascending list [1, 3],
                        // row 3 goes first and then row 1.
                        for (int j = indexList.size() - 1 ; j >= 0; j--){
                            int index = indexList.get(j);
                            entryentity.remove(index);
                        }
                        getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("部分分录行已在其他供应商生效单中存在,若要继续，请再次点击提交。%1", "SrmSupApproveEdit_12", "scm-srm-formplugin", new Object[0]), "SrmSupApproveEdit_12", "scm-srm-formplugin", new Object[]{resultMap.get("message").toString()}), MessageBoxOptions.OK);
                        getView().updateView("entryentity");
                        // The removal happens only in memory. The click is cancelled so the user
                        // can review the remaining rows, and a second click re-runs every check on
                        // them.
                        evt.setCancel(true);
                        return;
                    }
                    // A pk of 0 means the bill was never saved. Row validation takes a stored bill
                    // id, so the bill is saved first and its new pk is used.
                    long billId = Long.parseLong(getModel().getDataEntity().getPkValue().toString());
                    ISrmMultiTimesSupApproveService iSrmMultiTimesSupApproveService = new SrmMultiTimesSupApproveService();
                    if (billId == 0) {
                        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "srm_supapprove", new DynamicObject[]{getModel().getDataEntity()}, OperateOption.create());
                        if (operationResult.isSuccess()) {
                            billId = Long.parseLong(operationResult.getSuccessPkIds().get(0).toString());
                            resultMap = iSrmMultiTimesSupApproveService.isValidApproveRowData(billId);
                        } else {
                            getView().showOperationResult(operationResult);
                            evt.setCancel(true);
                            return;
                        }
                    } else {
                        resultMap = iSrmMultiTimesSupApproveService.isValidApproveRowData(billId);
                    }
                    // less means at least one row passed and all means every row passed. No
                    // passing rows cancels with a message; some passing rows asks Yes/No with
                    // callback id "confirm"; all passing rows submits at once.
                    boolean less = (boolean) resultMap.get("less");
                    boolean all = (boolean) resultMap.get("all");
                    StringBuilder msgContent = new StringBuilder(resultMap.get("msgContent").toString());
                    if (!less) {
                        evt.setCancel(true);
                        msgContent.insert(0, ResManager.loadKDString("所有分录行校验失败。\r\n", "SrmSupApproveEdit_15", "scm-srm-formplugin", new Object[0]));
                        getView().showConfirm(msgContent.toString(), MessageBoxOptions.OK);
                    } else if (less && !all) {
                        msgContent.insert(0, ResManager.loadKDString("部分分录行可以生效，是否继续执行生效？\r\n", "SrmSupApproveEdit_16", "scm-srm-formplugin", new Object[0]));
                        getView().showConfirm(msgContent.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm"));
                    } else if (all) {
                        getView().invokeOperation("submit");
                    }
                }
            }else{
                // Under the old flow, submit is blocked while the aptitude record demands a sample
                // or material trial that its has-flag marks as unfinished. Under the new flow, the
                // bill is submitted directly.
                if(!SrmCommonUtil.enableNewAccessFlow() && getModel().getDataEntity(true).getDynamicObject("aptitudeno") != null) {
                    Boolean issample = getModel().getDataEntity(true).getDynamicObject("aptitudeno").getBoolean("issample");
                    Boolean ismaterial = getModel().getDataEntity(true).getDynamicObject("aptitudeno").getBoolean("ismaterial");
                    Boolean complentedissample = getModel().getDataEntity(true).getDynamicObject("aptitudeno").getBoolean("hassample");
                    Boolean complentedmaterial = getModel().getDataEntity(true).getDynamicObject("aptitudeno").getBoolean("hasmaterial");
                    boolean ok = true;
                    StringBuilder msg = new StringBuilder();
                    // If issample is true and hassample is false, the sample message is added.
                    // When both checks fail, the two messages are joined into one tip.
                    if (issample && !complentedissample) {
                        ok = false;
                        msg.append(ResManager.loadKDString("该资审单号需要样品确认，但未完成。", "SrmSupApproveEdit_10", "scm-srm-formplugin"));
                    }
                    if (ismaterial && !complentedmaterial) {
                        ok = false;
                        msg.append(ResManager.loadKDString("该资审单号需要物料试用，但未完成。", "SrmSupApproveEdit_11", "scm-srm-formplugin"));
                    }
                    if (!ok) {
                        evt.setCancel(true);
                        getView().showTipNotification(msg.toString());
                        return;
                    }
                }
                getView().invokeOperation("submit");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("bar_unsubmit")) {

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes answer continues; any other answer leaves the bill as it is. Failing rows are
        // deleted from the stored bill before submit so that submit sees only valid rows, and
        // refresh then reloads the view from storage.
        if(event.getResultValue().equals("Yes")){
            super.confirmCallBack(event);
            long billId = Long.parseLong(getModel().getDataEntity().getPkValue().toString());
            ISrmMultiTimesSupApproveService iSrmMultiTimesSupApproveService = new  SrmMultiTimesSupApproveService();
            iSrmMultiTimesSupApproveService.deleteNotApproveRowEntryData(billId);
            getView().invokeOperation("submit");
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only sceneno is filtered. Choices must share the bill's aptitude record number and have
        // sceneresult "1" or "3".
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("sceneno".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            long aptitudenoId = getModel().getDataEntity().getLong("aptitudeno.number");
            QFilter filter=new QFilter("aptitudeno.number", "=", aptitudenoId);
            // The or is built inside the inner QFilter, so the result is aptitude match AND
            // (sceneresult 1 OR sceneresult 3).
            filter.and(new QFilter("sceneresult","=","1").or("sceneresult","=","3"));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }
}
