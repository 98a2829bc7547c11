/*
 * After a successful agree operation, fetches score ids through SrmScoreRptDyService from the
 * form's custom parameters. If there are any, it sends messages for them on a pool thread through
 * SrmScoreRptMessageService, passing the operation key and entity name. Both services are created
 * on first use and then reused by this plugin instance.
 */
package kd.scm.srm.formplugin.edit;

import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.scm.srm.service.edit.SrmScoreRptDyService;
import kd.scm.srm.service.edit.SrmScoreRptMessageService;

/**
 * 满意度评分报告动态消息发送插件
 * 
 */
public class SrmScoreptDyMsgEdit extends AbstractBillPlugIn {

	private SrmScoreRptMessageService srmScoreRptMessageService;

	private SrmScoreRptDyService srmScoreRptDyService;
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String,Object> param = parameter.getCustomParams();
		String name = this.getModel().getDataEntityType().getName();
		//同意
		if ("agree".equals(key) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
			// The service must return an Object[] or null. A null or empty result sends nothing.
			Object[] scoreIds = (Object[]) this.getSrmScoreRptDyService().getScoreIds(param);
			if (Objects.nonNull(scoreIds) && scoreIds.length > 0) {
				// Sending runs once on a pool thread, so afterDoOperation returns without waiting.
				// The lambda captures key, name and scoreIds from this call.
				ThreadPools.executeOnce("SrmScorerptDyEdit->sendMessage", () -> {
					this.getSrmScoreRptMessageService().sendmsg(CollectionUtils.arrayToList(scoreIds), key, name);//发送消息
				});

			}
		}
	}

	protected SrmScoreRptDyService getSrmScoreRptDyService() {
		if (Objects.isNull(this.srmScoreRptDyService)) {
			this.srmScoreRptDyService = new SrmScoreRptDyService();
			return this.srmScoreRptDyService;
		}
		return this.srmScoreRptDyService;
	}

	/**
	 * This getter is first called inside the pool task, so the message service may be created on
	 * that thread.
	 */
	protected SrmScoreRptMessageService getSrmScoreRptMessageService() {
		if (Objects.isNull(this.srmScoreRptMessageService)) {
			this.srmScoreRptMessageService = new SrmScoreRptMessageService();
			return this.srmScoreRptMessageService;
		}
		return this.srmScoreRptMessageService;
	}
}
