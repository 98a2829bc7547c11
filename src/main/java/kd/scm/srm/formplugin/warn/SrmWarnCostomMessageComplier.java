/*
 * Builds each warning message from the default bill message, then appends one line for each of the
 * warned supplier's qualifications nearing expiry, using
 * SrmWarnConditionService.bulidCostomMessage.
 */
package kd.scm.srm.formplugin.warn;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.service.earlywarn.impl.DefaultBillMessageCompiler;

public class SrmWarnCostomMessageComplier extends DefaultBillMessageCompiler {

	@Override
	public String getSingleMessage(String expressToolCode, List<String> messageFields,
			DynamicObject warnObjectDataEntity, EarlyWarnContext earlyWarnContext) {
		// 父类的预警消息
		String singleMessage =
				super.getSingleMessage(expressToolCode, messageFields, warnObjectDataEntity, earlyWarnContext);

		StringBuilder costomMessage = new StringBuilder(32);
		// 判空
		if (Objects.isNull(warnObjectDataEntity)) {
			// With no data entity the result is empty, even when the parent produced a message.
			return costomMessage.toString();
		}
		// 不为空先拼接父类的预警消息。
		if (StringUtils.isNotEmpty(singleMessage)) {
			costomMessage.append(singleMessage);
		}

		// 获取预警自定义的参数
		Map<String, Object> customConditionDataMap = earlyWarnContext.getCustomConditionDataMap();
		// The same custom parameters that set the warning window decide which qualifications are
		// listed.
		SrmWarnConditionService.bulidCostomMessage(costomMessage, customConditionDataMap, warnObjectDataEntity);

		return costomMessage.toString();
	}

}
