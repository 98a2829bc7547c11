/*
 * Bill plugin for audit pages that routes audit, reject and, on srm_supplierreg, unsubmit button
 * clicks through a modal srm_operationcmf form that collects a reason. beforeItemClick picks the
 * audit button key by form id and refuses while the bill is in a workflow. Otherwise it opens the
 * modal with callback id audit, reject or unsubmit. closedCallBack matches that id, stores the
 * returned text in auditopinion, invokes the matching operation and then refreshes the view.
 * afterBindData shows or hides the right split panel and the opinion field based on whether a
 * process instance exists, and disables the audit and reject buttons during a workflow.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 原版审核页面，审核操作\驳回操作，拉起自由表单填写原因。
 *
 *
 */
public class SrmAuditConfirmEditPlugin extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object pk = this.getModel().getDataEntity(true).getPkValue();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        SplitContainer splitContainer = (SplitContainer) this.getView().getControl("splitcontainerap");
        // A saved bill with a process instance hides auditopinion and shows the right panel. A
        // saved bill without one shows auditopinion and hides the panel. New bills only hide the
        // panel.
        if (!StringUtils.equals("ADDNEW", status.name()) && (Long)pk != 0){
            if (WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(pk.toString()) != null){
                this.getView().setVisible(Boolean.FALSE, new String[]{"auditopinion"});
                splitContainer.hidePanel(SplitDirection.right, false);
            }else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"auditopinion"});
                splitContainer.hidePanel(SplitDirection.right, true);
            }
        }else {
            splitContainer.hidePanel(SplitDirection.right, true);
        }

        // This uses inProcess, not the instance lookup above, so a bill can have an instance and
        // still keep its buttons enabled.
        if(WorkflowServiceHelper.inProcess(pk.toString())){
            // 处于流程中，则灰掉“驳回”   “审核确认”按钮
            String formId = this.getView().getFormShowParameter().getFormId() ;
            String buttonKey = "bar_check" ;
            // srm_supplierreg, srm_blackenterprise and srm_blackperson use bar_audit, and every
            // other form uses bar_check. The same mapping appears in beforeItemClick, so both must
            // change together.
            if (formId.equals("srm_supplierreg") || formId.equals("srm_blackenterprise") || formId.equals("srm_blackperson")){
                buttonKey = "bar_audit" ;
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{buttonKey});
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_reject"});
        }

        if (null!=this.getView().getParentView()){
            FormShowParameter param = this.getView().getParentView().getFormShowParameter() ;
            if (null!=param && StringUtils.equals("wf_approvalpage_bac",param.getFormId())){
                // This runs last, so inside wf_approvalpage_bac the right panel stays hidden even
                // when the branch above showed it.
                splitContainer.hidePanel(SplitDirection.right, true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


    }

    /**
     * 审核、驳回、退回修改前弹出确认页面填写原因
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opKey = evt.getItemKey();
        String formId = this.getView().getFormShowParameter().getFormId() ;
        String buttonKey = "bar_check" ;
        // The chosen key decides which button opens the "audit" confirmation, so the callback id
        // must match closedCallBack's audit branch.
        if (formId.equals("srm_supplierreg") || formId.equals("srm_blackenterprise") || formId.equals("srm_blackperson")){
            buttonKey = "bar_audit" ;
        }
        if (StringUtils.equals(buttonKey, opKey)) {
            String caption = ResManager.loadKDString("操作确认", "SrmAuditConfirmEditPlugin_0", "scm-srm-formplugin" ,new Object[0]);
            String closeCallBackId="audit";
            // The workflow state is checked again at click time. While the bill is in process,
            // only a tip is shown and no dialog opens.
            if(!WorkflowServiceHelper.inProcess(this.getModel().getDataEntity(true).getPkValue().toString())){
                this.showConfirmPage(caption,closeCallBackId);
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("单据处于流程中，不能审核。","SrmAuditConfirmEditPlugin_1","scm-srm-formplugin",new Object[0])) ;
            }
        }
        if (StringUtils.equals("bar_reject", opKey)) {
            String caption = ResManager.loadKDString("操作驳回", "SrmAuditConfirmEditPlugin_2","scm-srm-formplugin" ,new Object[0]);
            String closeCallBackId="reject";
            if(!WorkflowServiceHelper.inProcess(this.getModel().getDataEntity(true).getPkValue().toString())){
                this.showConfirmPage(caption,closeCallBackId);
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("单据处于流程中，不能驳回。","SrmAuditConfirmEditPlugin_3","scm-srm-formplugin",new Object[0])) ;
            }
        }


        // The unsubmit confirmation exists only on the srm_supplierreg form.
        if (StringUtils.equals("srm_supplierreg", formId)) {
            if (StringUtils.equals("bar_unsubmit", opKey)) {
                String caption = ResManager.loadKDString("操作确认", "SrmAuditConfirmEditPlugin_0",
                        "scm-srm-formplugin", new Object[0]);
                String closeCallBackId = "unsubmit";
                if(!WorkflowServiceHelper
                        .inProcess(this.getModel().getDataEntity(true).getPkValue().toString())) {
                    this.showConfirmPage(caption, closeCallBackId);
                }else {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("单据处于流程中，不能退回修改。", "SrmAuditConfirmEditPlugin_7",
                                    "scm-srm-formplugin", new Object[0]));
                }
            }
        }
        // auditopinion is redrawn after every item click, whatever the key.
        this.getView().updateView("auditopinion");
    }

    /**
     * 弹出确认操作原因页面
     * @param caption 标题
     * @param closeCallBackId 弹出页面标识。
     */
    private void showConfirmPage(String caption ,String closeCallBackId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("srm_operationcmf");
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is passed to the dialog as custom parameter "param". The same id in
        // CloseCallBack routes the dialog's return to closedCallBack.
        param.setCustomParam("param",closeCallBackId);
        param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(param);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        OperationResult result = null;
        // The audit path only sets the model value, without saving first, and then runs the audit
        // operation. Closing the dialog without return data skips this path.
        if (StringUtils.isNotBlank(actionId) && StringUtils.equals("audit", actionId) &&
                null !=  closedCallBackEvent.getReturnData()) {
            String data = String.valueOf(closedCallBackEvent.getReturnData());
            this.getModel().setValue("auditopinion",data);
            this.getView().invokeOperation("audit");
        }
        if (StringUtils.equals("reject", actionId) &&
                null !=  closedCallBackEvent.getReturnData()) {
            String data = String.valueOf(closedCallBackEvent.getReturnData());

            // Reject reloads the bill from storage, sets the opinion on that copy and saves it
            // before invoking reject. The opinion therefore persists even if reject fails, and
            // unsaved page edits are not part of that save.
            DynamicObject dyo = this.getModel().getDataEntity(true);
            DynamicObjectType type = dyo.getDynamicObjectType();

            DynamicObject newDyo = BusinessDataServiceHelper.loadSingle(dyo.getPkValue(),type);
            newDyo.set("auditopinion",data);
            SaveServiceHelper.save(type,new DynamicObject[]{newDyo});
            result = this.getView().invokeOperation("reject");
            // An error is shown only when the operation returns a result marked unsuccessful; a
            // null result shows nothing.
            if(result!=null && !result.isSuccess() )  {
                this.getView().showErrorNotification(ResManager.loadKDString("驳回失败。", "SrmAuditConfirmEditPlugin_6","scm-srm-formplugin",new Object[0])) ;
            }
        }
        // Unsubmit follows the same reload-save-invoke sequence as reject, but its result is not
        // checked.
        if (StringUtils.equals("unsubmit", actionId) && null != closedCallBackEvent.getReturnData()) {
                String data = String.valueOf(closedCallBackEvent.getReturnData());

                DynamicObject dyo = this.getModel().getDataEntity(true);
                DynamicObjectType type = dyo.getDynamicObjectType();

                DynamicObject newDyo = BusinessDataServiceHelper.loadSingle(dyo.getPkValue(),type);
                newDyo.set("auditopinion",data);
                SaveServiceHelper.save(type,new DynamicObject[]{newDyo});

                this.getView().invokeOperation("unsubmit");
        }


        // Refresh runs after every dialog close, including cancelled dialogs and unknown ids, so
        // the page redisplays the stored data.
        this.getView().invokeOperation("refresh");

    }



}
