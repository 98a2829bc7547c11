/*
 * Intercepts the bt_submit1 button on tbmain. It queries IBusinessRulesService "query" through
 * DispatchServiceHelper for the bill and organisation, then sums each non-null value whose key
 * ends in "total". When that sum is zero it invokes submit directly; otherwise it asks a Yes/No
 * question, and confirmCallBack invokes submit on Yes.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 供应商注册申请界面风险预警插件。
 */
public class SrmSupplierRiskWarnEdit extends AbstractBillPlugIn {
	
	private static Log log = LogFactory.getLog(SrmSupplierRiskWarnEdit.class);
	private static final String COMFIRM = "comfirm";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册工具栏监听事件
		this.addItemClickListeners("tbmain");
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String operateKey = evt.getItemKey();// 获取被点击按钮的标识
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Integer riskCount = 0;
		if (operateKey.equals("bt_submit1")) { // 提交
			// A result that is not a Map leaves riskCount at 0, so submit runs without a prompt.
			Object result = SrmSupplierRiskWarnEdit.check(dataEntity);
			if (result instanceof Map) {
				Map map = (Map)result;
				Boolean success = (Boolean) map.get("success");
				// A false success or a missing data entry is treated as no risk, and submit runs
				// at once.
				if (!success || map.get("data") == null) { // 无风险信息
					this.getView().invokeOperation("submit");
					return;
				}
				
				Object data0 = map.get("data");
				// data may be a single map or a list of maps; with a list, the totals of every
				// element are added together.
				if (data0 instanceof Map) {
					Map data = (Map) map.get("data");
					riskCount += this.checkRisk(data);
				} else if (data0 instanceof List) {
					List<Map> dataList = (List<Map>) map.get("data");
					for (Map data : dataList) {
						riskCount += this.checkRisk(data);
					}
				}
			}
			
			// For example, totals of 2 and 3 give 5, so the user must confirm before submitting.
			if (riskCount > 0) {
				this.getView().showConfirm(
						ResManager.loadKDString("经风险查询，该供应商存在风险项，请确认是否提交注册审批流程。", "SrmSupplierRiskWarnEdit_0", "scm-srm-formplugin"),
						MessageBoxOptions.YesNo, null, new ConfirmCallBackListener(COMFIRM));
			} else {
				this.getView().invokeOperation("submit");
			}
		}
		// The base handler runs for every clicked item, including after bt_submit1 has been
		// handled.
		super.itemClick(evt);
	}
	
	/**
	 * 所有风险项加总。
	 */
	private Integer checkRisk(Map<String, Object> data) {
		Integer riskCount = 0;
		Set<Entry<String, Object>> entrySet = data.entrySet();
		for (Entry<String, Object> entry : entrySet) {
			String key = entry.getKey();
			if (key.endsWith("total")) {
				Object courtregtotalObj = data.get(key);
				if (courtregtotalObj == null) {
					continue;
				}
				int total = (int) courtregtotalObj;
				riskCount += total;
			}
		}
		return riskCount;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		if (COMFIRM.equals(callBackId) && event.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			this.getView().invokeOperation("submit");
		}
	}
	
	/**
	 * 经营风险。
	 */
	public static Object check(DynamicObject dataEntity) {
		String billId = dataEntity.getDataEntityType().getName();
		Long orgId = SrmSupplierRiskWarnEdit.getOrgId(dataEntity);
		Object result = DispatchServiceHelper.invokeBizService("scm", "pbd", "IBusinessRulesService",
				"query", new Object[] { orgId, billId, "submit", dataEntity });
		return result;
	}
	
	/**
	 * 获取orgId，无组织时取根组织。
	 */
	private static Long getOrgId(DynamicObject dataEntity) {
		DynamicObject org = dataEntity.getDynamicObject("org");
		Long orgId = 0L;
		if (org != null) {
			orgId = (Long)org.getPkValue();
		} else {
			orgId = OrgUnitServiceHelper.getRootOrgId();
		}
		return orgId;
	}
}
