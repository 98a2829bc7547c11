/*
 * Controls the group evaluation plan list toolbar and operations. beforeItemClick and
 * beforeDoOperation allow only one selected row for certain actions, and can cancel the action
 * before it runs. afterDoOperation then acts on that single selected plan once the operation has
 * succeeded. It opens either a modal termination form or one of two report tabs. The modal is
 * opened with the callback id "callbackid", and closedCallBack listens for that id to confirm the
 * termination and redraw the list.
 */
package kd.scm.srm.formplugin.list;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 集团评估计划-列表界面
 */
public class SrmGroupEvaPlanList extends AbstractListPlugin {
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 评分汇总计算、催办、审批催办，都只能选择一条记录
        if (("tblsumcalculate".equals(itemKey) || "tblurgemessage".equals(itemKey) || "tblauditurgemessage".equals(itemKey)) && selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("一次只能选择一条记录。", "SrmGroupEvaPlanList_0", "scm-srm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        
        //评分汇总计算
        if ("tblsumcalculate".equals(itemKey)) {
            // A blank srm_groupscorerpt object is built only so the code rule service has an
            // entity type and data to resolve a rule against; nothing is saved.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("srm_groupscorerpt");
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
            // No active code rule means the summary report that the calculation produces could not
            // be numbered, so the click is cancelled before any calculation starts.
            if (codeRule == null) {
                this.getView().showTipNotification(ResManager.loadKDString("集团评估报告单编码规则被禁用，请先去启用其编码规则。", "SrmGroupEvaPlanList_3", "scm-srm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read the operation key, so every operation
        // routed to this list is expected to come from that type.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // 点击终止、执行跟进列表、执行差异跟进列表操作，都只能选择一条记录
        if (operateKey.equals("terminate") || operateKey.equals("queryexeclist") || operateKey.equals("queryexecovlist")) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Cancelling here stops the operation itself, so afterDoOperation never sees a
            // multi-row terminate or report query.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("一次只能选择一条记录。", "SrmGroupEvaPlanList_0", "scm-srm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // billId stays 0 unless one of the cases below assigns it.
        long billId = 0L;
        // Follow-up forms open only after a successful operation; a null or failed result leaves
        // the list as it is.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            switch (operateKey) {
                // 点击界面上终止按钮后打开对应弹窗
                case "terminate": {
                    billId = SrmCommonUtil.getBillSelectedId(getView(), (BillList) this.getView().getControl("billlistap"));
                    // The modal result comes back through closedCallBack under "callbackid", which
                    // is where success is reported and the list refreshed.
                    OpenFormUtil.openBillPage(this.getView(), "srm_groupevaplan_end", billId, BillOperationStatus.EDIT, ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
                    break;
                }
                case "queryexeclist": {
                    billId = SrmCommonUtil.getBillSelectedId(getView(), (BillList) this.getView().getControl("billlistap"));
                    QFilter qFilter = new QFilter("id", "=", billId);
                    // Only the plan's type field is read, and it is passed to the report together
                    // with the plan id.
                    DynamicObject srm_groupevaplan = QueryServiceHelper.queryOne("srm_groupevaplan", "type", new QFilter[]{qFilter});
                    String type = srm_groupevaplan.getString("type");
                    ReportShowParameter reportShowParameter = new ReportShowParameter();
                    reportShowParameter.setHasRight(true);
                    reportShowParameter.setFormId("srm_groupevaplanreport");
                    reportShowParameter.setStatus(OperationStatus.ADDNEW);
                    // 切换TAB模式
                    reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    reportShowParameter.setCustomParam("groupevplanid", billId);
                    reportShowParameter.setCustomParam("type", type);
                    this.getView().showForm(reportShowParameter);
                    break;
                }
                case "queryexecovlist": {
                    // This case mirrors queryexeclist; the only difference is that it opens
                    // srm_groupevaplanovreport.
                    billId = SrmCommonUtil.getBillSelectedId(getView(), (BillList) this.getView().getControl("billlistap"));
                    QFilter qFilter = new QFilter("id", "=", billId);
                    DynamicObject srm_groupevaplan = QueryServiceHelper.queryOne("srm_groupevaplan", "type", new QFilter[]{qFilter});
                    String type = srm_groupevaplan.getString("type");
                    ReportShowParameter reportParam = new ReportShowParameter();
                    reportParam.setHasRight(true);
                    reportParam.setFormId("srm_groupevaplanovreport");
                    reportParam.setStatus(OperationStatus.ADDNEW);
                    // 切换TAB模式
                    reportParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The custom parameter keys are the same as in queryexeclist, so both reports
                    // receive the plan id and type under identical names.
                    reportParam.setCustomParam("groupevplanid", billId);
                    reportParam.setCustomParam("type", type);
                    this.getView().showForm(reportParam);
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // 直接终止后提示终止成功
        if (actionId.equals("callbackid") && returnData != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。","SrmGroupEvaPlanList_1","scm-srm-formplugin",new Object[0]));
            // updateView redraws the list so the terminated plan's new state is visible.
            getView().updateView();
        }
    }
}
