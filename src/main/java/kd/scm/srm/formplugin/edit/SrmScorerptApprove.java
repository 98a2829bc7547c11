/*
 * Opens the approval view of a score report with the approval grade preset to the calculated
 * grade. It also narrows the grade picker to the evaluation type that the opening form passed in;
 * registerListener hooks beforeF7Select onto that picker.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 评分报告-待审核，单据编辑插件
 */
public class SrmScorerptApprove extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The approval grade starts as the primary key of calgrade; this runs after super so the
		// bound entity is loaded.
		long gradeId = SrmCommonUtil.getPkValue(getModel().getDataEntity().getDynamicObject("calgrade"));
		//设置审批等级
		getModel().setValue("auditgrade", gradeId);
		//避免数据改变弹窗
		getModel().setDataChanged(false);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit supgrade = (BasedataEdit) getControl("auditgrade");
		supgrade.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		if ("auditgrade".equals(key)) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Map<String, Object> param = parameter.getCustomParams();
			// Without an evatype custom parameter the picker stays unfiltered; with one, e.g.
			// "1001", only grades whose evatype.id equals 1001 are listed.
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
