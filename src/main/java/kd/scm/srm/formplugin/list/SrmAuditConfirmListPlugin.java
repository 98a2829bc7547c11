/*
 * Intercepts approval toolbar clicks on a list in two phases. First, beforeItemClick validates the
 * selected rows through checkData and workflow state, then opens the srm_operationcmf modal with a
 * callback id of audit, reject or unsubmit. When that modal closes, closedCallBack maps the id to
 * saveOpinion, which writes the returned text into each selected row's auditopinion and saves. It
 * then invokes the operation of the same key and puts the old opinions back if the operation
 * reports failure. Both phases read the selection through getSelectedIds at the moment they run,
 * so the rows validated and the rows updated are whatever is selected at each of those times.
 */
package kd.scm.srm.formplugin.list;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 模型的审批列表
 *
 */
public class SrmAuditConfirmListPlugin extends AbstractListPlugin {
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		if (evt.isCancel()) {
			return;
		}
		IListView listView = (IListView) getView();
		EntityType type = listView.getListModel().getDataEntityType();
		// Registered suppliers and the two blacklist types approve through tblaudit, and every
		// other type through tblcheck; srm_categorychg, for example, resolves to tblcheck.
		String buttonKey = (type.getName().equals("srm_supplierreg") || type.getName().equals("srm_blackenterprise") || type.getName().equals("srm_blackperson")) ? "tblaudit" : "tblcheck";
		String opKey = evt.getItemKey();
		if (StringUtils.equals(buttonKey, opKey) && checkData(type, opKey)) {
			Object[] pks = getSelectedRows().getPrimaryKeyValues();
			Boolean ok = true;
			// A single selected row already in a workflow blocks the whole approval; the loop
			// stops at the first one found.
			for(Object pk:pks){
				if(WorkflowServiceHelper.inProcess(pk.toString())){
					ok=false;
					break;
				}
			}
			if(!ok){
				getView().showTipNotification(ResManager.loadKDString("单据已在流程中流转，不能审批。","SrmAuditConfirmListPlugin_15","scm-srm-formplugin",new Object[0]));
				evt.setCancel(true);
				return;
			}
			String caption = ResManager.loadKDString("操作确认","SrmAuditConfirmListPlugin_0","scm-srm-formplugin",new Object[0]);
			String closeCallBackId = "audit";
			showConfirmPage(caption, closeCallBackId);
		}
		if (StringUtils.equals("tblreject", opKey) && checkData(type, opKey)) {
			String caption = ResManager.loadKDString("操作驳回","SrmAuditConfirmListPlugin_1","scm-srm-formplugin",new Object[0]);
			String closeCallBackId = "reject";
			showConfirmPage(caption, closeCallBackId);
		}
		// Return-for-change is offered only for srm_supplierreg, and only that type selects the
		// enable field that checkData reads for this button.
		if (StringUtils.equals("tblunsubmit", opKey) && type.getName().equals("srm_supplierreg") && checkData(type, opKey)) {
			String caption = ResManager.loadKDString("退回修改","SrmAuditConfirmListPlugin_12","scm-srm-formplugin",new Object[0]);
			String closeCallBackId = "unsubmit";
			showConfirmPage(caption, closeCallBackId);
		}
		if (StringUtils.equals("tblunsubmit", opKey) && type.getName().equals("srm_categorychg")) {
		}
	}

	/**
	 * Returns false when nothing is selected or when any message was collected, and true
	 * otherwise, including when the query returns null. Each selected row is queried with the
	 * number or billno field chosen by type, and its auditstatus, enable and workflow state are
	 * checked. Each reason a row fails appends one message line and one entry to billNoList.
	 */
	private boolean checkData(EntityType type, String opKey) {
		Object[] pkArray = getSelectedIds();
		if (pkArray.length == 0) {
			return false;
		}
		String selectFileds = (type.getName().equals("srm_supplierreg") || type.getName().equals("srm_blackenterprise") || type.getName().equals("srm_blackperson")) ? "id,number,auditstatus,enable" : "id,billno,auditstatus";
		// 单据状态匹配
		DynamicObjectCollection newDyos = QueryServiceHelper.query(type.getName(), selectFileds, new QFilter[] { new QFilter("id", "in", pkArray) });
		List<String> billNoList = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		if (null != newDyos) {
			for (DynamicObject dyo : newDyos) {
				String billNo = (type.getName().equals("srm_supplierreg") || type.getName().equals("srm_blackenterprise") || type.getName().equals("srm_blackperson")) ? dyo.getString("number") : dyo.getString("billno");
				// As the messages describe it, B is the submitted state and C is the approved or
				// registered state. Audit needs B, while reject and unsubmit accept either B or C.
				if (!"B".equals(dyo.getString("auditstatus"))) {
					if (StringUtils.equals("tblreject", opKey) && !"C".equals(dyo.getString("auditstatus"))) {
						sb.append(
								MessageFormat.format(
										ResManager.loadKDString("{0}：审批状态为提交审批或注册通过的才允许驳回终止。",
												"SrmAuditConfirmListPlugin_16", "scm-srm-formplugin",
												new Object[0]), billNo))
								.append('\n');
					} else if (StringUtils.equals("tblaudit", opKey)) {
						sb.append(MessageFormat
								.format(ResManager.loadKDString(
										"{0}：只有审批状态为提交审批的资料才能进行审核操作,请先提交。",
										"SrmAuditConfirmListPlugin_17", "scm-srm-formplugin", new Object[0]),
										billNo))
								.append('\n');
					} else if (StringUtils.equals("tblunsubmit", opKey) && !"C".equals(dyo.getString("auditstatus"))) {
						sb.append(
								MessageFormat
										.format(ResManager.loadKDString("{0}：审批状态为提交审批或注册通过的才允许退回修改。",
												"SrmAuditConfirmListPlugin_18", "scm-srm-formplugin", new Object[0]),
												billNo))
								.append('\n');
					}
					// A row is added here whenever its status is not B, even when no message was
					// appended, such as a C row on reject.
					billNoList.add(billNo);
				}
				// Short-circuit order matters here: enable is read only for srm_supplierreg on
				// tblunsubmit, the only case whose query selected that field.
				if (type.getName().equals("srm_supplierreg") && dyo.getString("enable").equals("0") && StringUtils.equals("tblunsubmit", opKey)) {
					sb.append(ResManager.loadKDString("数据已经禁用，不能撤回修改。", "SrmAuditConfirmListPlugin_14", "scm-srm-formplugin", new Object[0])).append('\n');
					billNoList.add(billNo);
				}
				// Makes one workflow-service call per selected row.
				if (WorkflowServiceHelper.inProcess(dyo.getString("id"))) {
					if (StringUtils.equals("tblreject", opKey)) {
						sb.append(MessageFormat
								.format(ResManager.loadKDString("{0}：单据处于流程中，不能驳回。",
										"SrmAuditConfirmListPlugin_5", "scm-srm-formplugin", new Object[0]), billNo))
								.append('\n');
					} else if (StringUtils.equals("tblaudit", opKey)) {
						sb.append(MessageFormat
								.format(ResManager.loadKDString("{0}：单据处于流程中，不能审核。",
										"SrmAuditConfirmListPlugin_6", "scm-srm-formplugin", new Object[0]), billNo))
								.append('\n');
					} else if (StringUtils.equals("tblunsubmit", opKey)) {
						sb.append(MessageFormat
								.format(ResManager.loadKDString("{0}：单据处于流程中，不能退回修改。",
										"SrmAuditConfirmListPlugin_11", "scm-srm-formplugin", new Object[0]), billNo))
								.append('\n');
					}
					billNoList.add(billNo);
				}
			}
			if (sb.length() > 0) {
				// billNoList can hold the same row more than once. For example, a single row that
				// is not in B and is also in a workflow counts twice, so size 2 shows the dialog
				// instead of a tip.
				if (billNoList.size() > 1) {// 超过一条提示错误信息,和执行结果.
					getView().showMessage(ResManager.loadKDString("操作失败。","SrmAuditConfirmListPlugin_7","scm-srm-formplugin",new Object[0]), sb.toString(), MessageTypes.Default);
				} else {
					getView().showTipNotification(sb.toString());
				}
				return false;
			} else {
				if (type.getName().equals("srm_categorychg") && StringUtils.equals("tblcheck", opKey)) {
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * The callback id is also passed to the modal as the custom param "param", and the same id
	 * comes back as the actionId that closedCallBack dispatches on.
	 */
	private void showConfirmPage(String caption, String closeCallBackId) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("srm_operationcmf");
		param.setCaption(caption);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("param", closeCallBackId);
		param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
		getView().showForm(param);
	}

	/**
	 * A null return from the modal skips everything, and msg is accepted but not read. The opinion
	 * is saved before the operation is invoked, so the stored rows carry the new text while the
	 * operation runs.
	 */
	private void saveOpinion(ClosedCallBackEvent closedCallBackEvent, String opKey, String msg) {
		OperationResult result=null;
		if (null != closedCallBackEvent.getReturnData()) {
			String data = String.valueOf(closedCallBackEvent.getReturnData());
			Object[] pkArray = getSelectedIds();
			IListView listView = (IListView) getView();
			EntityType type = listView.getListModel().getDataEntityType();
			DynamicObject[] newDyos = BusinessDataServiceHelper.load(pkArray, type);
			// Old opinions are keyed by row id so that each row gets its own value back on
			// rollback.
			Map<Long,String> originalAudit = new HashMap<Long,String>(newDyos.length);
			for (DynamicObject newDyo : newDyos) {
				originalAudit.put(newDyo.getLong("id"), newDyo.getString("auditopinion"));
				newDyo.set("auditopinion", data);
			}
			SaveServiceHelper.save(type, newDyos);
			result = getView().invokeOperation(opKey);
			// A null result counts as success, so no rollback happens then.
			if(result!=null&&!result.isSuccess()) {
				for (DynamicObject newDyo : newDyos) {
					newDyo.set("auditopinion", originalAudit.get(newDyo.getLong("id")));
				}
				SaveServiceHelper.save(type, newDyos);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (StringUtils.isNotBlank(actionId) && StringUtils.equals("audit", actionId)) {
			String msg = ResManager.loadKDString("审批成功。","SrmAuditConfirmListPlugin_8","scm-srm-formplugin",new Object[0]);
			saveOpinion(closedCallBackEvent, "audit", msg);
		}
		if (StringUtils.isNotBlank(actionId) && StringUtils.equals("reject", actionId)) {
			String msg = ResManager.loadKDString("驳回终止成功。","SrmAuditConfirmListPlugin_9","scm-srm-formplugin",new Object[0]);
			saveOpinion(closedCallBackEvent, "reject", msg);
		}
		if (StringUtils.isNotBlank(actionId) && StringUtils.equals("unsubmit", actionId)) {
			String msg = ResManager.loadKDString("退回修改成功。","SrmAuditConfirmListPlugin_13","scm-srm-formplugin",new Object[0]);
			saveOpinion(closedCallBackEvent, "unsubmit", msg);
		}
	}

	/**
	 * Copies the primary keys of the rows selected in billlistap, in selection order; the array is
	 * empty when no row is selected.
	 */
	private Object[] getSelectedIds() {
		BillList list = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection rows = list.getSelectedRows();
		Object[] pkArray = new Object[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			pkArray[i] = rows.get(i).getPrimaryKeyValue();
		}
		return pkArray;
	}
}
