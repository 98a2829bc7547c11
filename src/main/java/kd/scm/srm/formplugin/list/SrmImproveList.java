/*
 * Controls the improvement list. The confirm button first checks that the selected bill is in the
 * improve-submit confirm status. A successful confirm operation then opens the srm_improvecfm form
 * for that bill as a modal. Closing that modal refreshes the list. Copying is blocked for bills
 * that carry a source bill id.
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
import kd.scm.common.enums.SrmImproveConfirmStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 改善单-列表界面
 */
public class SrmImproveList extends AbstractListPlugin {

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if (StringUtils.equals("tblconfirm", key)) {
			long billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));
			// A zero id is treated as no usable selection, and the click is cancelled without a
			// message.
			if (billId == 0) {
				evt.setCancel(true);
				return;
			}
			// The query matches on both the id and a confirmstatus equal to IMPROVE_SUBMIT. A null
			// result therefore means the selected bill is not in that status.
			DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_improve", "id", "id", billId, "confirmstatus",
					SrmImproveConfirmStatusEnum.IMPROVE_SUBMIT.getVal(), null, null, null, null, null, "queryOne", null);
			if (obj == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("该单据不在改善提交状态，不能审批。", "SrmImproveList_0", "scm-srm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Any close of the confirm modal triggers a refresh, whether or not it returned data, so
		// status changes made in the modal show up in the list.
		if (closedCallBackEvent.getActionId().equals("callbackid")) {
			this.getView().invokeOperation("refresh");
		}
	}
	
	/**
	 * 复制时判断单据来源，来源不为空时不允许复制
	 * */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
		// Only the first selected row is checked. When several rows are selected for copy, the
		// rows after the first are not inspected.
		if ("copy".equals(key) && listSelectedRows.size() > 0) {
			Object pk = listSelectedRows.get(0).getPrimaryKeyValue();
			DynamicObject dyn = QueryServiceHelper.queryOne("srm_improve", "srcbillid", new QFilter[] { new QFilter("id", "=", pk) });
			// Any non-blank srcbillid marks the bill as generated from another document, and such
			// bills cannot be copied.
			if (StringUtils.isNotBlank(dyn.getString("srcbillid"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能复制数据来源为空的单据。", "SrmImproveList_1", "scm-srm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
			switch (operateKey) {
			case "confirm": {
				long billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));
				// The callback id "callbackid" is what closedCallBack matches in order to refresh.
				OpenFormUtil.openBillPage(this.getView(),"srm_improvecfm", billId, BillOperationStatus.EDIT, ShowType.Modal, null,
						new CloseCallBack(this, "callbackid"));
			}
				break;
			}
		}
	}
}
