/*
 * Chooses warning recipients as the enabled users behind the business partners of the warned
 * suppliers, delegating the whole lookup to SrmWarnConditionService.getSupplierUserIds.
 */
package kd.scm.srm.formplugin.warn;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;

public class SrmWarnCostomReceivePlugin implements IEarlyWarnCustomReceiver {
	@Override
	public List<Long> getReceiverIds(EarlyWarnContext earlyWarnContext, DynamicObject[] dynamicObjects) {
		return SrmWarnConditionService.getSupplierUserIds(dynamicObjects);
	}
}
