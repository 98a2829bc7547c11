/*
 * Backs the pending-review score report form. On binding it copies the calculated grade into the
 * evaluation grade. Confirm and reject clicks are blocked until a first-review opinion is filled
 * in. Its grade picker only lists grades of the evaluation type that the opening form passed as a
 * custom parameter.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 评分报告-待复核，单据编辑插件
 */
public class SrmScorerptReview extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after super so that calgrade is already loaded; the reviewer can later change
		// supgrade through the filtered picker.
		long gradeId = SrmCommonUtil.getPkValue(getModel().getDataEntity().getDynamicObject("calgrade"));
		//设置评价级别
		getModel().setValue("supgrade", gradeId);
		//避免数据改变弹窗
		getModel().setDataChanged(false);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if (StringUtils.equals("bar_confirm", key)
				|| StringUtils.equals("bar_reject", key)) {
			//审批操作，校验意见
			String cfmopinion = (String) getModel().getValue("cfmopinion");
			// Both confirm and reject need the opinion. A blank value shows the error and cancels
			// the click, so no operation runs.
			if (StringUtils.isBlank(cfmopinion)) {
				getView().showErrorNotification(
								ResManager.loadKDString("请先填写初审意见。", "SrmScorerptReview_0", "scm-srm-formplugin",
										new Object[0]));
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
			// The filter replaces any list filter already set. A missing evatype leaves every
			// grade selectable; a value that is not numeric makes parseLong throw.
			if (param.get("evatype") != null) {
				Long evatypeid = Long.parseLong(param.get("evatype").toString());
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent
						.getFormShowParameter();
				listShowParameter.getListFilterParameter().setFilter(new QFilter("evatype.id", "=",
						evatypeid));
			}
		}
	}
}
