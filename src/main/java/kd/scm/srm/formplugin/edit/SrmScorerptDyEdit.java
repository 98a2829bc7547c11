/*
 * Handles the pending-approval score report form, which works as a dialog for its parent. Toolbar
 * clicks on agree or reject are first checked: an opinion is always required, and on srm_approvedy
 * agreeing also needs an approved grade when the parent asked for supplier grades to be
 * synchronised. When the reject or agree operation then runs, the opinion, grade id and result go
 * back to the parent and the dialog closes. The grade picker is limited to the evaluation type
 * passed in by the parent.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.srm.service.edit.SrmScoreRptDyService;

/**
 * 评分报告-待审核，单据编辑插件
 */
public class SrmScorerptDyEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Built lazily by getSrmScoreRptDyService and kept for the life of this plugin.
	 */
	private SrmScoreRptDyService srmScoreRptDyService;
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if (StringUtils.equals("bar_agree", key)
				|| StringUtils.equals("bar_reject", key)) {
			//审批操作，校验意见
			String cfmopinion = (String) getModel().getValue("cfmopinion");
			// A null or whitespace-only opinion cancels the click before the synchronisation check
			// below is reached.
			if (StringUtils.isBlank(cfmopinion)) {
				getView().showErrorNotification(
								ResManager.loadKDString("请先填写意见", "SrmScorerptDyEdit_01", "scm-srm-formplugin",
										new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
		if (StringUtils.equals("bar_agree", key) && "srm_approvedy".equals(getModel().getDataEntityType().getName())) {
			//评估报告需要同步更新供应商等级信息时，需录入核准等级
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Map<String, Object> param = parameter.getCustomParams();
			Object synsupgrade = param.get("synsupgrade");
			Object supgrade = getModel().getValue("supgrade");
			// synsupgrade counts only when it is a Boolean true; a missing value, false, or the
			// string "true" skips this check. In that case supgrade may stay empty.
			if(Objects.nonNull(synsupgrade) && synsupgrade instanceof Boolean && (Boolean)synsupgrade
					&& Objects.isNull(supgrade)
			   ){
				getView().showErrorNotification(
						ResManager.loadKDString("评估报告会更新供应商分级信息，核准等级不能为空，请填写。", "SrmScorerptDyEdit_2", "scm-srm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit supgrade = (BasedataEdit) getControl("supgrade");
		supgrade.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		if ("supgrade".equals(key)) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Map<String, Object> param = parameter.getCustomParams();
			// The evatype parameter is parsed from its string form. It replaces the list filter,
			// so only grades of that evaluation type are offered; without it the list is
			// unfiltered.
			if (param.get("evatype") != null) {
				Long evatypeid = Long.parseLong(param.get("evatype").toString());
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent
						.getFormShowParameter();
				listShowParameter.getListFilterParameter().setFilter(new QFilter("evatype.id", "=",
						evatypeid));
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if (StringUtils.equals("reject", key) || StringUtils.equals("agree", key)) {
			// The parent receives a map with the keys cfmOption, supgrade and result. result is
			// always the operation key itself, "reject" or "agree". supgrade is the id of the
			// referenced grade, read through the "supgrade.id" path.
			DynamicObject obj = getModel().getDataEntity(true);
			HashMap<String,Object> returnData = new HashMap<>(12);

			String cfmOption = obj.getString("cfmopinion");
			long supgrade = obj.getLong("supgrade" +
					".id");
			returnData.put("cfmOption",cfmOption);
			returnData.put("supgrade",supgrade);
			if(StringUtils.equals("reject", key)){
				returnData.put("result", "reject");
			}else{
				returnData.put("result", "agree");
			}
			// Data is handed back before close, so that it is available to the parent when the
			// dialog closes.
			getView().returnDataToParent(returnData);
			getView().close();
		}
	}

	/**
	 * Creates the service on the first call and returns the same instance afterwards.
	 */
	protected SrmScoreRptDyService getSrmScoreRptDyService(){
		if(Objects.isNull(srmScoreRptDyService)){
			srmScoreRptDyService = new SrmScoreRptDyService();
			return srmScoreRptDyService;
		}
		return srmScoreRptDyService;
	}
}
