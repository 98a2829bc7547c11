/*
 * Controls the examination bill form. The confirm button is refused unless the bill is saved,
 * marked confirmed and not in a workflow. Changing the supplier copies its business partner onto
 * the bill, and copying is refused for bills that carry a source bill id. After a successful
 * "confirm" operation, srm_examinecfm opens modally with callback id "callbackid". When that
 * dialog closes, closedCallBack runs "resultconfirm" if data came back, then refreshes. A "new"
 * operation clears the supplier and source fields, and the right split panel is hidden when no
 * approval applies.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.enums.SrmExamineConfirmStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.PurWorkFlowUtils;

public class SrmExamineEdit extends AbstractBillPlugIn {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // 确认时需要控制
        if (StringUtils.equals("bar_confirm", key)) {
            // The checks run in order, and each one cancels the click and returns at the first
            // failure, so at most one message is shown.
            long billId = (Long) this.getModel().getDataEntity().getPkValue();
            // 未保存单据，不处理
            if (billId == 0) {
                evt.setCancel(true);
                return;
            }
            String cfmStatus = this.getModel().getDataEntity().getString("confirmstatus");
            // The comparison is made on the enum's value, so a null confirmstatus also fails and
            // cancels the click.
            if (!SrmExamineConfirmStatusEnum.CONFIRMED.getVal().equals(cfmStatus)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该单据确认状态不是已确认，不能处理。", "SrmExamineEdit_2", "scm-srm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The workflow check uses the bill id as a string. A bill that is in a flow cannot be
            // confirmed here even when its status is confirmed.
            if (WorkflowServiceHelper.inProcess(String.valueOf(billId))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("单据已在流程中流转，不能确认考核结果。", "SrmExamineEdit_1", "scm-srm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the callback registered when the confirm dialog was opened in afterDoOperation is
        // handled here; other closed dialogs reach only the superclass.
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Any non-null return data from the dialog triggers the resultconfirm operation. The
            // refresh below runs whether or not data came back and reloads the bill.
            if (Objects.nonNull(returnData)) {
                this.getView().invokeOperation("resultconfirm");
            }
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        getModel();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New bills open with the tabpageap page of tabap active.
        BillFormUtil.activeTab(this.getView(), "tabap", "tabpageap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
        case "supplier":
                DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject(propertyName);
                if (supplier == null) {
                    return;
                }
                // The business partner follows the newly chosen supplier. Clearing the supplier
                // returns early above, so bizpartner then keeps its old value.
                DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
                this.getModel().setValue("bizpartner", bizpartner);
                break;
        default:
                break;
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("copy".equals(key)) {
            // Copying is allowed only when srcbillid is blank; otherwise the copy operation is
            // cancelled before it runs.
            if (StringUtils.isNotBlank((Object) getModel().getValue("srcbillid"))) {
                getView().showTipNotification(ResManager.loadKDString("只能复制数据来源为空的单据。", "SrmExamineEdit_3", "scm-srm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String key = op.getOperateKey();
        switch (key) {
            case "new":
                // After a new operation the supplier and every source-bill field are reset to
                // empty, so the new bill starts with no supplier or source link.
                this.getModel().setValue("supplier", "");
                this.getModel().setValue("srcbilltype", "");
                this.getModel().setValue("srcbillid", "");
                this.getModel().setValue("srcbillno", "");
                this.getModel().setValue("srcbillname", "");
                break;
            case "confirm":
                // The confirmation dialog opens only when the confirm operation returned a
                // successful result. Its close is handled by closedCallBack through the
                // "callbackid" action id.
                if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
                    long billId = (Long) this.getModel().getDataEntity().getPkValue();
                    OpenFormUtil.openBillPage(this.getView(), "srm_examinecfm", billId, BillOperationStatus.EDIT,
                            ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        SplitContainer splitContainer = this.getView().getControl("splitcontainerap");
        // The right panel of splitcontainerap is hidden when PurWorkFlowUtils reports no approval
        // and shown otherwise. This runs after every data bind, so it follows the bill currently
        // shown.
        if (PurWorkFlowUtils.isNoApproval(this.getView(), this.getModel())) {
            splitContainer.hidePanel(SplitDirection.right, true);
        } else {
            splitContainer.hidePanel(SplitDirection.right, false);
        }
    }
}
