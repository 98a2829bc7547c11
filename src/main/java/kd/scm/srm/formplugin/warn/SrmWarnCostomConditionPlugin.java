/*
 * Supplies the custom parameter for the supplier qualification warning: the number of warning
 * days. The value is read from a system parameter and set to 30 when it is missing or not an
 * Integer. afterCreateNewData shows that value in the form's warnday field. getCustomParams reads
 * the parameter again and hands it to the warning engine under the "warnday" key, which
 * SrmWarnConditionService.queryCondition casts to Integer.
 */
package kd.scm.srm.formplugin.warn;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnConditionForm;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.scm.common.util.ParamUtil;

public class SrmWarnCostomConditionPlugin extends AbstractFormPlugin implements IEarlyWarnConditionForm {

	@Override
	public void afterCreateNewData(EventObject e) {
		//给预警天数赋值
		Object warningday = ParamUtil.getParamObj("XV1IC150UR4", "warningdays");
		if (null == warningday || !(warningday instanceof Integer)) {
			BizLog.log(ResManager.loadResFormat(ResManager.loadKDString("预警天数：%1不是合法的值。", "SrmWarnCostomConditionPlugin_0", "scm-srm-formplugin", new Object[0]),
					"SrmSupplierWarningTask_1", "scm-srm-common",
					new Object[] {(warningday == null ? "" : warningday)}));
			// 预警天数默认30
			warningday = 30;
		}
		this.getModel().setValue("warnday", warningday);
	}

	@Override
	public Map<String, Object> getCustomParams() {
		//获取预警天数
		Object warningday = ParamUtil.getParamObj("XV1IC150UR4", "warningdays");
		if (null == warningday || !(warningday instanceof Integer)) {
			BizLog.log(ResManager.loadResFormat(ResManager.loadKDString("预警天数：%1不是合法的值。", "SrmWarnCostomConditionPlugin_0", "scm-srm-formplugin", new Object[0]),
					"SrmSupplierWarningTask_1", "scm-srm-common",
					new Object[] {(warningday == null ? "" : warningday)}));
			// 预警天数默认30
			warningday = 30;
		}
		Map<String, Object> dataMap = new HashMap<>();
		//将预警天数放入自定义参数
		dataMap.put("warnday", warningday);
		return dataMap;
	}


	@Override
	public EarlyWarnConditionCheckResult checkCustomParams() {
		// Accepts every input, because the warning days come from the system parameter and not
		// from the form.
		return EarlyWarnConditionCheckResult.success("");
	}
}
