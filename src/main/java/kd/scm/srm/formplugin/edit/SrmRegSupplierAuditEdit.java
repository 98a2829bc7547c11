/*
 * Guards and drives the approve, reject and send-back buttons of an approval bill. Clicks are
 * refused while the bill's background task shows execute result "2" or "3". Outside a workflow, a
 * modal "srm_operationcmf" page opens to collect an opinion; inside one, only a tip is shown. The
 * page's close callback writes the returned opinion to "auditopinion", invokes the matching
 * operation and then always refreshes. afterBindData picks the default tab, shows the opinion
 * field when no process instance exists, and disables the audit and reject buttons while the bill
 * is in process.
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
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 工作流审批: 正式供应商注册
 */
public class SrmRegSupplierAuditEdit extends AbstractBillPlugIn {

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "regsupaudit" });
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String opKey = evt.getItemKey();
		IFormView view = this.getView();
		String formId = view.getFormShowParameter().getFormId();
		// For these three keys, executeresult "2" cancels the click with an in-progress tip and
		// "3" with a failure tip; any other value falls through to the checks below.
		if (opKey.equals("bar_audit") || opKey.equals("bar_reject")
				|| opKey.equals("bar_unsubmit")) {
			DynamicObject object = this.getModel().getDataEntity();
			String executeresult = object.getString("executeresult");
			if ("2".equals(executeresult)) {
				evt.setCancel(true);
				view.showTipNotification(ResManager.loadKDString("任务执行中，请稍后再试，点击列表执行结果可查看执行详情。",
						"SrmRegSupplierAuditEdit_0", "scm-srm-formplugin"));
				return;
			} else if ("3".equals(executeresult)) {
				evt.setCancel(true);
				// The failure tip is built in three parts: a fixed prefix, the name of the clicked
				// action, and a suffix pointing to the list's execution result.
				StringBuilder msg = new StringBuilder(
						ResManager.loadKDString("任务执行失败，无法执行。", "SrmRegSupplierAuditEdit_1", "scm-srm-formplugin"));
				if (opKey.equals("bar_audit")) {
					msg.append(ResManager.loadKDString("审批通过", "SrmRegSupplierAuditEdit_2", "scm-srm-formplugin"));
				} else if (opKey.equals("bar_unsubmit")) {
					msg.append(ResManager.loadKDString("退回修改", "SrmRegSupplierAuditEdit_3", "scm-srm-formplugin"));
				} else if (opKey.equals("bar_reject")) {
					msg.append(ResManager.loadKDString("驳回终止", "SrmRegSupplierAuditEdit_4", "scm-srm-formplugin"));
				}
				msg.append(ResManager.loadKDString("操作，请点击列表执行结果查看执行详情，解决异常后重试。", "SrmRegSupplierAuditEdit_5",
						"scm-srm-formplugin"));
				view.showTipNotification(msg.toString());
				return;
			}
		}
		// For audit and reject, a bill outside a workflow gets the opinion page, and a bill in one
		// only gets a tip.
		if (StringUtils.equals("bar_audit", opKey)) {
			String caption = ResManager.loadKDString("操作确认", "SrmRegSupplierAuditEdit_6", "scm-srm-formplugin");
			String closeCallBackId = "audit";
			boolean inProcess = WorkflowServiceHelper
					.inProcess(getModel().getDataEntity(true).getPkValue().toString());
			if (!inProcess) {
				showConfirmPage(caption, closeCallBackId);
			} else {
				view.showTipNotification(ResManager.loadKDString("单据处于流程中，不能审核。", "SrmRegSupplierAuditEdit_7",
						"scm-srm-formplugin"));
			}
		}
		if (StringUtils.equals("bar_reject", opKey)) {
			String caption = ResManager.loadKDString("操作驳回", "SrmRegSupplierAuditEdit_8", "scm-srm-formplugin");
			String closeCallBackId = "reject";
			boolean inProcess = WorkflowServiceHelper
					.inProcess(getModel().getDataEntity(true).getPkValue().toString());
			if (!inProcess) {
				showConfirmPage(caption, closeCallBackId);
			} else {
				view.showTipNotification(ResManager.loadKDString("单据处于流程中，不能驳回。", "SrmRegSupplierAuditEdit_9",
						"scm-srm-formplugin"));
			}
		}
		// Send-back is offered only on form "srm_supplierreg"; on other forms bar_unsubmit opens
		// no opinion page here.
		if (StringUtils.equals("srm_supplierreg", formId)) {
			if (StringUtils.equals("bar_unsubmit", opKey)) {
				String caption = ResManager.loadKDString("操作确认", "SrmRegSupplierAuditEdit_6", "scm-srm-formplugin");
				String closeCallBackId = "unsubmit";
				boolean inProcess = WorkflowServiceHelper
						.inProcess(getModel().getDataEntity(true).getPkValue().toString());
				if (!inProcess) {
					showConfirmPage(caption, closeCallBackId);
				} else {
					view.showTipNotification(ResManager.loadKDString("单据处于流程中，不能退回修改。",
							"SrmRegSupplierAuditEdit_10", "scm-srm-formplugin"));
				}
			}
		}
		// Runs for every click and redraws the opinion control.
		view.updateView("auditopinion");
	}

	/**
	 * 显示审批意见录入页面
	 * 
	 * @param caption 页面标题
	 * @param closeCallBackId 关闭callBackId
	 */
	private void showConfirmPage(String caption, String closeCallBackId) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("srm_operationcmf");
		param.setCaption(caption);
		param.getOpenStyle().setShowType(ShowType.Modal);
		// The callback id is used both as custom parameter "param" and as the close-callback
		// action id that closedCallBack switches on.
		param.setCustomParam("param", closeCallBackId);
		param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
		this.getView().showForm(param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		OperationResult result = null;
		// For audit, the opinion is only written to the in-memory model before the operation runs.
		// A null return data skips all three branches, but the refresh still runs.
		if (StringUtils.isNotBlank(actionId)) {
			if (StringUtils.equals("audit", actionId)
					&& null != closedCallBackEvent.getReturnData()) {
				String data = String.valueOf(closedCallBackEvent.getReturnData());
				this.getModel().setValue("auditopinion", data);
				this.getView().invokeOperation("audit");
			}
		}
		if (StringUtils.equals("reject", actionId)
				&& null != closedCallBackEvent.getReturnData()) {
			String data = String.valueOf(closedCallBackEvent.getReturnData());
			// For reject, a fresh copy is loaded from storage by primary key, and the opinion is
			// saved to it before the operation is invoked, so the stored bill already carries the
			// opinion.
			DynamicObject dyo = this.getModel().getDataEntity(true);
			DynamicObjectType type = dyo.getDynamicObjectType();
			DynamicObject newDyo = BusinessDataServiceHelper.loadSingle(dyo.getPkValue(), type);
			newDyo.set("auditopinion", data);
			SaveServiceHelper.save(type, new DynamicObject[] { newDyo });
			result = this.getView().invokeOperation("reject");
			// Only the reject result is checked; a failed reject shows an error.
			if (result != null && !result.isSuccess()) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("驳回失败。", "SrmRegSupplierAuditEdit_11", "scm-srm-formplugin"));
			}
		}
		if (StringUtils.equals("unsubmit", actionId)
				&& null != closedCallBackEvent.getReturnData()) {
			String data = String.valueOf(closedCallBackEvent.getReturnData());
			// Send-back stores the opinion the same way as reject before invoking unsubmit.
			DynamicObject dyo = this.getModel().getDataEntity(true);
			DynamicObjectType type = dyo.getDynamicObjectType();
			DynamicObject newDyo = BusinessDataServiceHelper.loadSingle(dyo.getPkValue(), type);
			newDyo.set("auditopinion", data);
			SaveServiceHelper.save(type, new DynamicObject[] { newDyo });
			this.getView().invokeOperation("unsubmit");
		}
		// Runs after every close, whatever the action id.
		this.getView().invokeOperation("refresh");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
	}

	private void openRunningPage(String configNumber, String opType) {
	}

	/**
	 * 在afterBindData主要是默认页签显示
	 * 
	 * @param e 事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		Object pk = this.getModel().getDataEntity(true).getPkValue();
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		Tab tabaudit = (Tab) this.getView().getControl("tabap1");

		// A new bill, or a primary key of 0, selects "tabsmart"; the cast needs the key to be a
		// Long.
		if (StringUtils.equals("ADDNEW", status.name()) || (long) pk == 0) {
			tabaudit.selectTab("tabsmart");
		} else {
			// 单据未关联流程时，显示审批意见字段
			String processInstId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(pk.toString());
			// When no process instance exists, the opinion field is shown and "tabsmart" selected;
			// when one exists, the tab stays as it was.
			if (processInstId == null) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "auditopinion" });
				tabaudit.selectTab("tabsmart");
			}
		}

		// 流程中不可审核
		if (WorkflowServiceHelper.inProcess(pk.toString())) {
			String formId = this.getView().getFormShowParameter().getFormId();
			// The button to disable depends on the form: bar_audit for these three forms,
			// bar_check for any other, while bar_reject is always disabled.
			String buttonKey = formId.equals("srm_supplierreg")
					|| formId.equals("srm_blackenterprise")
					|| formId.equals("srm_blackperson") ? "bar_audit"
							: "bar_check";
			this.getView().setEnable(Boolean.FALSE, new String[] { buttonKey });
			this.getView().setEnable(Boolean.FALSE, new String[] { "bar_reject" });
		}

		// 流程管理页面打开时，默认展示智能审批页签
		if (null != this.getView().getParentView()) {
			FormShowParameter param = this.getView().getParentView().getFormShowParameter();
			// Checked last, so a "wf_approvalpage_bac" parent overrides the earlier tab choice.
			if (null != param && StringUtils.equals("wf_approvalpage_bac", param.getFormId())) {
				tabaudit.selectTab("tabsmart");
			}
		}
	}
}
