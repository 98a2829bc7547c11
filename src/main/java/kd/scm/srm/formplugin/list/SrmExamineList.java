/*
 * Checks examine bills on the list before confirming and copying, then opens the confirmation
 * form. tblconfirm proceeds only for a selected bill whose confirmstatus is CONFIRMED and which is
 * not in a running workflow. Copying is blocked for a bill with a non-blank srcbillid. After a
 * successful confirm, srm_examinecfm opens modally, and closedCallBack refreshes the list when it
 * closes with action id callbackid.
 */
package kd.scm.srm.formplugin.list;

import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.enums.SrmExamineConfirmStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * <p>考核单，通用插件<br>
 * <br>实现功能:<br>
 * 1、只能复制数据来源为空的单据<br>
 * 2、检查考核信息对象状态是否已确认且无流程审批<br>
 */
public class SrmExamineList extends AbstractListPlugin {

    /**
     * <p>列表事件<br>
     * 确认前检查单据确认状态及流程状态<br>
     *
     * @param evt 参数
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals("tblconfirm", key)) {
            IFormView view = this.getView();
            BillList control = (BillList)view.getControl("billlistap");
            long billId = SrmCommonUtil.getBillSelectedId(view, control);
            // An id of 0 means no usable selection, so the click is cancelled without a tip.
            if (billId == 0L) {
                evt.setCancel(true); 
                return;
            }
            
            // The call matches on id and on confirmstatus equal to CONFIRMED, leaving the other
            // conditions null. A null obj therefore means the bill is not confirmed.
            DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_examine", "id", "id", 
                    billId, "confirmstatus", SrmExamineConfirmStatusEnum.CONFIRMED.getVal(), null, null, 
                    null, null, null, "queryOne", null);
            if (obj == null) {
                view.showTipNotification(ResManager.loadKDString("\u8be5\u5355\u636e\u786e\u8ba4\u72b6\u6001\u4e0d\u662f\u5df2\u786e\u8ba4\uff0c\u4e0d\u80fd\u5904\u7406\u3002", "SrmExamineList_1", "scm-srm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            
            // The workflow check is keyed by the bill id as a string and runs after the status
            // check, so a bill must pass both before confirming proceeds.
            if (WorkflowServiceHelper.inProcess(String.valueOf(billId))) {
                view.showTipNotification(ResManager.loadKDString("\u5355\u636e\u5df2\u5728\u6d41\u7a0b\u4e2d\u6d41\u8f6c\uff0c\u4e0d\u80fd\u786e\u8ba4\u8003\u6838\u7ed3\u679c\u3002", "SrmExamineList_2", "scm-srm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 操作前事件
     * @param args 操作前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        
        AbstractOperate op=(AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        
        ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
        // Only the first selected row is checked when copying, and an empty selection skips the
        // check. A non-blank srcbillid on that row cancels the copy.
        if("copy".equals(key) && listSelectedRows.size()>0) {
            Object pk =listSelectedRows.get(0).getPrimaryKeyValue();
            DynamicObject dyn = QueryServiceHelper.queryOne("srm_examine", "srcbillid", new QFilter[] {new QFilter("id","=",pk)});
            if(StringUtils.isNotBlank(dyn.getString("srcbillid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u590d\u5236\u6570\u636e\u6765\u6e90\u4e3a\u7a7a\u7684\u5355\u636e\u3002", "SrmExamineList_3", "scm-srm-formplugin", new Object[0]));
                args.setCancel(true);
                return; 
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
        // Only a non-null, successful result triggers the confirm follow-up. A failed confirm
        // changes nothing on the list.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            switch (operateKey) {
            case "confirm":
                // The selected bill id opens srm_examinecfm modally in edit mode. Its closing is
                // routed through callbackid so the list refreshes afterwards.
                OpenFormUtil.openBillPage(this.getView(), "srm_examinecfm", SrmCommonUtil.getBillSelectedId(this.getView(), (BillList)this.getView().getControl("billlistap")), 
                        BillOperationStatus.EDIT, ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
                break;
            default:
                break;
            }
        } 
        
    }
    
}
