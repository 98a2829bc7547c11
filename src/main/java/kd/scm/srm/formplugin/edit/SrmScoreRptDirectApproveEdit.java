/*
 * Lets an approver agree to or reject a satisfaction score report in a child form. Clicks on the
 * agree or reject buttons are cancelled while the opinion is blank. The agree and reject
 * operations hand the opinion and the result back to the parent form and then close this one.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * 供应商满意度评分直接审批
 */
public class SrmScoreRptDirectApproveEdit extends AbstractBillPlugIn{

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if(StringUtils.equals("bar_agree", key) || StringUtils.equals("bar_reject", key)) {
			String cfmopinion = (String) this.getModel().getValue("cfmopinion");
			// isBlank also rejects an opinion made only of spaces.
			if(StringUtils.isBlank(cfmopinion)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先填写意见","SrmScoreRptDirectApproveEdit_0",
						"scm-srm-formplugin",new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
	}
	/**
	 * 参与表单操作前
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation source must be an AbstractOperate for this cast to hold.
		String key = ((AbstractOperate)args.getSource()).getOperateKey();
		if(StringUtils.equals("reject", key) || StringUtils.equals("agree", key)) {
			DynamicObject obj = this.getModel().getDataEntity(true);
			// The result is "reject" for the reject key and "agree" otherwise. The data is handed
			// to the parent before the close, so it travels with it.
			HashMap<String,Object> returnData = new HashMap<String,Object>(12);
			String cfmOption = obj.getString("cfmopinion");
			returnData.put("cfmOption", cfmOption);
			if(StringUtils.equals("reject", key)) {
				returnData.put("result", "reject");
			}else {
				returnData.put("result", "agree");
			}
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}
}
