/*
 * Guards the evaluation-plan list's toolbar buttons and reacts once list operations finish.
 * beforeItemClick takes the selected plan id from the billlistap list and checks the plan's status
 * against srm_evaplan. It then either cancels the click with a tip or opens a result, report or
 * calculation page. afterDoOperation acts only when an operation succeeded: it sends messages
 * after a push, or opens the termination or scorer-change form. Those modal forms report back
 * through closedCallBack under the action ids callbackid and changescorer, so the ids given to
 * CloseCallBack here must match the ones tested there.
 */
package kd.scm.srm.formplugin.list;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * <p>评估计划列表插件<br>
 * <br>实现功能：<br>
 * 1、推送下达<br>
 * 2、查看打分结果<br>
 */
public class SrmEvaPlanList extends AbstractListPlugin {

    /**
     * <p>列表事件<br>
     * 工具栏按钮点击前校验所选计划并打开相关页面<br>
     *
     * @param evt 参数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Each case finds the selected plan on its own, using obj, billId and paramMap as shared
        // scratch variables. A case that cancels returns at once, so the toolbar action never
        // runs.
        String key = evt.getItemKey();
        DynamicObject obj = null;
        long billId = 0L;
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Map<String,Object> paramMap = new HashMap<>();
        switch(key) {
            case "tblterminate" :
                IFormView view = this.getView();
                BillList control = (BillList)view.getControl("billlistap");
                // The id-based cases treat a result of 0 as no usable selection and cancel without
                // a tip of their own.
                billId = SrmCommonUtil.getBillSelectedId(view, control);
                if (billId == 0L) {
                    evt.setCancel(true);
                    return;
                }
                // Termination is allowed only while bizstatus compares below APPROVED. Example: a
                // plan whose bizstatus equals the APPROVED value fails the < test, so no row comes
                // back, obj stays null and the click is cancelled with the SrmEvaPlanList_1 tip.
                QFilter qFilter = new QFilter("id", "=", billId).and("bizstatus", "<", SrmEvaPlanStatusEnum.APPROVED.getValue());
                obj = QueryServiceHelper.queryOne("srm_evaplan", "id", new QFilter[] {qFilter});
                if (obj == null) {
                    view.showTipNotification(ResManager.loadKDString("\u5df2\u6838\u51c6\u6216\u5df2\u7ec8\u6b62\u7684\u8bc4\u4f30\u8ba1\u5212\u4e0d\u5141\u8bb8\u7ec8\u6b62\u3002", "SrmEvaPlanList_1", "scm-srm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "tblpush" :
                view = this.getView();
                control = (BillList)view.getControl("billlistap");
                billId = SrmCommonUtil.getBillSelectedId(view, control);
                if (billId == 0L) {
                    evt.setCancel(true);
                    return;
                }
                // The call passes two field/value pairs, billstatus with AUDIT and bizstatus with
                // TOBEPUSH, and leaves the other pairs null. A null result is read as the plan not
                // being ready to push.
                obj = QueryRecordUtil.queryRecordSet("srm_evaplan", "id", "id", billId, 
                        "billstatus", BillStatusEnum.AUDIT.getVal(), "bizstatus", SrmEvaPlanStatusEnum.TOBEPUSH.getValue(), 
                            null, null, null, "queryOne", null);
                if (obj == null) {
                    view.showTipNotification(ResManager.loadKDString("\u53ea\u6709\u5355\u636e\u72b6\u6001\u4e3a\u5df2\u5ba1\u6838\u4e14\u8ba1\u5212\u72b6\u6001\u4e3a\u5f85\u4e0b\u8fbe\u7684\u8ba1\u5212\u624d\u80fd\u4e0b\u8fbe\u3002",
                            "SrmEvaPlanList_0", "scm-srm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    // After cancelling, the list is refreshed so its rows show the plans' current
                    // statuses rather than what the user saw when clicking.
                    view.invokeOperation("refresh");
                    return;
                }
                break;
            case "queryresult":
                view = this.getView();
                control = (BillList)view.getControl("billlistap");
                billId = SrmCommonUtil.getBillSelectedId(view, control);
                if (billId == 0L) {
                    evt.setCancel(true);
                    return;
                }
                // The plan id reaches the srm_evaresult page through the custom parameter billid.
                // The click is not cancelled here.
                paramMap.put("billid", billId);
                OpenFormUtil.openDynamicPage(view, "srm_evaresult", ShowType.MainNewTabPage, paramMap, null);
                break;
            case "queryreport":
                view = this.getView();
                control = (BillList)view.getControl("billlistap");
                billId = SrmCommonUtil.getBillSelectedId(view, control);
                if (billId == 0L) {
                    evt.setCancel(true);
                    return;
                }

                // isAuditStatus returns false both for a plan that no longer exists and for any
                // bizstatus other than APPROVED, so both cases get the same tip.
                Boolean isAuditStatus = isAuditStatus(billId);
                if (!isAuditStatus) {
                    evt.setCancel(true);
                    view.showTipNotification(ResManager.loadKDString("\u53ea\u6709\u201c\u5df2\u6838\u51c6\u201d\u7684\u6570\u636e\u884c\u624d\u5141\u8bb8\u62a5\u8868\u67e5\u770b\u3002", "SrmEvaPlanList_01", "scm-srm-formplugin", new Object[0]));
                    return;
                }

                // The report is built directly as a ReportShowParameter. The plan id is passed as
                // the custom parameter evplan.id for srm_evaplanreport to read.
                ReportShowParameter reportShowParameter = new ReportShowParameter();
                reportShowParameter.setFormId("srm_evaplanreport");
                reportShowParameter.setStatus(OperationStatus.ADDNEW);
                reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                reportShowParameter.setCustomParam("evplan.id", billId);
                this.getView().showForm(reportShowParameter);
                break;
            case "queryautoresult":
                view = this.getView();
                control = (BillList)view.getControl("billlistap");
                billId = SrmCommonUtil.getBillSelectedId(view, control);
                if (billId == 0L) {
                    evt.setCancel(true);
                    return;
                }
                // Calculation results are listed through an in filter on evaplanid that holds only
                // this plan id, so only this plan's rows appear.
                OpenFormUtil.openListPage(view, "srm_cal_result", ShowType.MainNewTabPage, null, new QFilter("evaplanid", "in", billId), null);
                break;
            case "unpush":
                // unpush only limits the selection to one row. A selection of zero or one row
                // passes through unchecked.
                if (selectedRows.size() > 1) {
                    view = this.getView();
                    view.showTipNotification(ResManager.loadKDString("\u4e00\u6b21\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u3002", "SrmEvaPlanList_2", "scm-srm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }
    
    /**
     * This only delegates to the base class, so no confirmation dialog gets special handling in
     * this list.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // callbackid is the action id used when srm_evaplanend is opened after terminate.
        // Refreshing here shows the plan's changed status once that form closes.
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            this.getView().invokeOperation("refresh");
        }
        
        if (closedCallBackEvent.getActionId().equals("changescorer")) {
            // Only a non-null return value from srm_changescorer counts as a finished change.
            // Closing the form without returning data shows nothing.
            if (closedCallBackEvent.getReturnData() != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u8bc4\u59d4\u53d8\u66f4\u6210\u529f\u3002", "SrmEvaPlanList_3", "scm-srm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 操作后事件
     * @param afterDoOperationEventArgs 操作后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Follow-up steps run only when the result is non-null and successful. A failed
        // pushandsave is handled in the else branch instead.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            switch (operateKey) {
            case "pushandsave":
                // After a push, the sendmsg operation of srm_evaplan runs on every selected
                // primary key with default options. Its result is not checked.
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                OperateOption option = OperateOption.create();
                OperationServiceHelper.executeOperate("sendmsg", "srm_evaplan", primaryKeyValues, option);
                break;
            case "terminate":
                IFormView view = this.getView();
                BillList control = (BillList)view.getControl("billlistap");
                long billId = SrmCommonUtil.getBillSelectedId(view, control);
                // The termination form opens modally in edit mode on the selected plan id. Its
                // closing is routed back through the callbackid action.
                OpenFormUtil.openBillPage(this.getView(), "srm_evaplanend", billId, BillOperationStatus.EDIT, ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
                break;
            case "changescorer":
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Map<String,Object> paramMap = new HashMap<>();
                // Unlike unpush, this check runs after the operation has already succeeded. With
                // several rows it shows the tip and skips opening the form.
                if (selectedRows.size() > 1) {
                    view = this.getView();
                    view.showTipNotification(ResManager.loadKDString("\u4e00\u6b21\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u3002", "SrmEvaPlanList_2", "scm-srm-formplugin", new Object[0]));
                    return;
                }
                view = this.getView();
                control = (BillList)view.getControl("billlistap");
                billId = SrmCommonUtil.getBillSelectedId(view, control);
                // The scorer-change form receives the plan id, plus the entity name srm_evaplan as
                // evaplantype, and reports back through the changescorer action.
                paramMap.put("billid", billId);
                paramMap.put("evaplantype", "srm_evaplan");
                OpenFormUtil.openDynamicPage(this.getView(), "srm_changescorer", ShowType.Modal, paramMap, new CloseCallBack(this, "changescorer"));
                break;
            default:
                break;
            }
        } else {
            switch (operateKey) {
            case "pushandsave":
                // On failure the push case refreshes the list so the rows match the stored state.
                // It then falls into default, which does nothing more.
                this.getView().invokeOperation("refresh");
    
            default:
                break;
            }
        }
        
    }
    
    /**
     * 判断该数据的状态是否是已核准
     * @param billId 计划id
     * @return 是否已核准
     */
    private Boolean isAuditStatus(Object billId) {
        // Only bizstatus is loaded, and it is compared as a string with the APPROVED value, so a
        // null status also yields false.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("srm_evaplan", "bizstatus", new QFilter[] {new QFilter("id", "=", billId)});
        if (Objects.isNull(dynamicObject)) {
            return false;
        }
        String bizstatus = dynamicObject.getString("bizstatus");
        if (SrmEvaPlanStatusEnum.APPROVED.getValue().equals(bizstatus)) {
            return true;
        }
        return false;
    }
}
