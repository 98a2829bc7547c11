/*
 * Builds the date filter and message text for supplier qualification expiry warnings, and finds
 * the users who receive them. queryCondition turns the "warnday" custom parameter into a date
 * window on entry_aptitude.dateto. bulidCostomMessage reuses that window, narrowed to one
 * supplier, and appends each matching qualification to a shared StringBuilder. getSupplierUserIds
 * walks from srm_supplier records to bd_supplier records, then to business partners, then to their
 * enabled users. Each call reads the current date or the database afresh and keeps no state.
 */
package kd.scm.srm.formplugin.warn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;

public class SrmWarnConditionService {

	/**
	 * 构建查询条件
	 *
	 * @param customConditionMap 预警自定义参数
	 * @return QFilter
	 */
	public static QFilter queryCondition(Map<String, Object> customConditionMap) {
		// 预警天数
		Integer warnday = (Integer) customConditionMap.get("warnday");
		// 当前日期
		Date today = TimeServiceHelper.today();
		// 预警条件资质到期日大于等于今天的前一天
		Date priviousDate = DateUtil.addDays(today, -1);
		// Truncating to the start of the day lets all of yesterday count, so a qualification that
		// expired yesterday still matches. Example: on day D with warnday 15, the window runs from
		// the start of D-1 to D+15.
		priviousDate = DateUtil.getDayStart(priviousDate);
		// 预警条件资质到期日小于等于今天+预警天数
		Date warningDate = DateUtil.addDays(today, warnday);
		QFilter qFilter = new QFilter("entry_aptitude.dateto", ">=", priviousDate);
		// 预警日期为空时使用默认天数
		if (Objects.isNull(warningDate)) {
			// 查询默认的
			Date defalutDate = DateUtil.addDays(today, 30);
			// Falls back to a 30-day window from today when DateUtil.addDays yields no date.
			qFilter.and("entry_aptitude.dateto", "<=", defalutDate);
		} else {
			qFilter.and("entry_aptitude.dateto", "<=", warningDate);
		}
		return qFilter;
	}


	/**
	 * 构建预警消息
	 *
	 * @param costomMessage           缓存消息
	 * @param customConditionDataMap  预警的自定义参数
	 * @param dynamicObject           预警的数据
	 */
	public static void bulidCostomMessage(StringBuilder costomMessage, Map<String, Object> customConditionDataMap,
			DynamicObject dynamicObject) {
		// 预警条件
		QFilter qFilter = queryCondition(customConditionDataMap);
		// 增加供应商id
		QFilter qFilterid = new QFilter("id", "=", dynamicObject.get("id"));
		qFilter.and(qFilterid);
		// Each returned row is one qualification entry of this supplier whose expiry date lies in
		// the warning window; an empty result leaves the builder untouched.
		DynamicObjectCollection query = QueryServiceHelper.query("srm_supplier",
				"entry_aptitude,entry_aptitude.aptitudename,entry_aptitude.dateto", new QFilter[]{qFilter});
		// 数据不空再拼接消息
		if (!CollectionUtils.isEmpty(query)) {
			for (DynamicObject aptitude : query) {
				// Each entry starts on its own line after whatever text the builder already holds,
				// then shows the quoted name, the localized expiry label and the quoted date in
				// Date.toString form.
				costomMessage.append("\n");
				//预警明细名称
				String aptitudename = aptitude.getString("entry_aptitude.aptitudename");
				//预警明细日期
				Date dateto = aptitude.getDate("entry_aptitude.dateto");
				costomMessage
					.append("\"").append(aptitudename).append("\"")
					//预警消息拼接
					.append(ResManager.loadKDString("到期日期", "SrmWarnConditionService_1",
							"scm-srm-formplugin", new Object[0]))
					.append("\"").append(dateto).append("\"");
			}
		}
	}

	/**
	 * 获取供应商的用户ids
	 *
	 * @param dynamicObjects 要把哪些供应商给发消息
	 * @return 返回供应商用户的ids
	 */
	public static List<Long> getSupplierUserIds(DynamicObject[] dynamicObjects) {
		List<Long> receiverIds = new ArrayList<>(12);
		List<Object> supIds = new ArrayList<>(12);
		if (Objects.nonNull(dynamicObjects) && dynamicObjects.length > 0) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				// 供应商id集合
				supIds.add(dynamicObject.getPkValue());
			}
		} else {
			BizLog.log("SrmWarnCostomReceivePlugin getReceiverIds dynamicObjects is null");
		}
		// 通过供应商id集合查供应商用户
		if (supIds.size() > 0) {
			// The "supplier" field of srm_supplier holds the id used to load bd_supplier, whose
			// bizpartner reference leads to the user accounts.
			DynamicObjectCollection srmQuerySup = QueryServiceHelper.query("srm_supplier", "supplier",
					new QFilter[] {new QFilter("id", "in", supIds)});
			if (!CollectionUtils.isEmpty(srmQuerySup)) {
				// 取出供应商的id 通过这个id查询对应的业务伙伴id
				List<Long> srmSupplier =
						srmQuerySup.stream().map(x -> x.getLong("supplier")).collect(Collectors.toList());
				DynamicObject[] loadSupplier = BusinessDataServiceHelper.load("bd_supplier", "bizpartner",
						new QFilter[] {new QFilter("id", "in", srmSupplier)});

				if (Objects.nonNull(loadSupplier) && loadSupplier.length > 0) {
					// 通过业务伙伴id查询对应的启用用户
					Set<Long> bizpartner =
							Arrays.stream(loadSupplier).map(x -> x.getLong("bizpartner.id")).collect(Collectors.toSet());
					// A set merges suppliers that share one business partner before the user
					// lookup.
					List<Long> supUserIdsByBizPartner =
							BizPartnerUtil.getSupEnableUserIdsByBizPartner(bizpartner);

					if (!CollectionUtils.isEmpty(supUserIdsByBizPartner)) {
						BizLog.log("SrmWarnCostomReceivePlugin getReceiverIds supUserIdsByBizPartner is "
								+ supUserIdsByBizPartner.toString());
						// The list from BizPartnerUtil is returned as is; if any earlier step
						// finds nothing, the empty list created at the start is returned instead.
						receiverIds = supUserIdsByBizPartner;
					}
				} else {
					BizLog.log("SrmWarnCostomReceivePlugin getReceiverIds loadSupplier is null");
				}
			}else {
				BizLog.log("SrmWarnCostomReceivePlugin getReceiverIds srmQuerySup is null");
			}
		}

		return receiverIds;
	}
}
