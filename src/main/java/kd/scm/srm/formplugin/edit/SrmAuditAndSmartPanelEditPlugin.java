/*
 * Variant of the audit page that selects the "tabsmart" tab instead of toggling the right split
 * panel. Its afterBindData replaces the inherited one and does not call it, so the parent's panel
 * logic does not run here. Button clicks, the reason dialog and the callbacks are inherited
 * unchanged.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 新版审核页面,审核操作\驳回操作，拉起动态表单
 *
 *
 */
public class SrmAuditAndSmartPanelEditPlugin extends SrmAuditConfirmEditPlugin {


    @Override
    public void afterBindData(EventObject e) {
        Object pk = this.getModel().getDataEntity(true).getPkValue();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Tab tabaudit = (Tab) this.getView().getControl("tabap1");
        // A primary key of 0 marks a bill that has not been saved. Such bills, and bills in ADDNEW
        // status, go straight to tabsmart. A saved bill gets tabsmart and a visible auditopinion
        // only when it has no process instance.
        if (!StringUtils.equals("ADDNEW", status.name()) && (Long)pk != 0){
            if (WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(pk.toString()) == null){
                this.getView().setVisible(Boolean.TRUE, new String[]{"auditopinion"});
                tabaudit.selectTab("tabsmart") ;
            }
        }else {
            tabaudit.selectTab("tabsmart") ;
        }

        if(WorkflowServiceHelper.inProcess(pk.toString())){
            // 处于流程中，则灰掉“驳回”   “审核确认”按钮
            String formId = this.getView().getFormShowParameter().getFormId() ;
            String buttonKey = "bar_check" ;
            if (formId.equals("srm_supplierreg") || formId.equals("srm_blackenterprise") || formId.equals("srm_blackperson")){
                // This form-to-button mapping must match the one the parent uses in
                // beforeItemClick.
                buttonKey = "bar_audit" ;
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{buttonKey});
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_reject"});
        }

        if (null!=this.getView().getParentView()){
            FormShowParameter param = this.getView().getParentView().getFormShowParameter() ;
            // When the page is shown inside wf_approvalpage_bac, tabsmart is selected last,
            // whichever branch ran above.
            if (null!=param && StringUtils.equals("wf_approvalpage_bac",param.getFormId())){
                tabaudit.selectTab("tabsmart") ;
            }
        }
    }

}
