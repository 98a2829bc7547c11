/*
 * Runs a paid risk query from a supplier registration bill. Selecting tabrisk on tabap invokes the
 * riskquery operation. afterDoOperation then asks for confirmation, carrying the operation key and
 * the creating organisation id as a JSON custom value. On Yes, confirmCallBack parses that value
 * and calls BusinessRulesServiceUtils.load. A successful result opens pbd_business_info read-only
 * inside the tabrisk tab, and failure messages or exceptions are shown as tips.
 */
package kd.scm.srm.formplugin.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.srm.common.BusinessRulesServiceUtils;

/**
 * SRM注册申请单风险查询页面插件。
 */
public class SrmSupplierRiskQueryEdit extends AbstractBillPlugIn implements TabSelectListener {
	
	private static Log log = LogFactory.getLog(SrmSupplierRiskQueryEdit.class);
	private static final String TABAP = "tabap"; // tab页签
	/**
	 * Callback id that links the dialog built in afterDoOperation to the check in confirmCallBack;
	 * both places must use this same value.
	 */
	private static final String RISKQUERY_COMFIRM = "RISKQUERY_COMFIRM"; // 风险查询确认标识

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册tab页签监听事件
		Tab tab = this.getView().getControl(TABAP);
		// When the form has no tabap control, no listener is added and tab switches never start a
		// query.
		if (Objects.nonNull(tab)) {
			tab.addTabSelectListener(this);
		}
	}
	
	@Override
	public void tabSelected(TabSelectEvent event) {
		String tabKey = event.getTabKey();
		// Every selection of tabrisk invokes the operation again, so each return to that tab
		// prompts once more.
		if ("tabrisk".equals(tabKey)) {
			this.getView().invokeOperation("riskquery");
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 获取操作标识
		String operateKey = args.getOperateKey();
		// 判断操作并进行处理
		if (operateKey.equals("riskquery")) {
			
			DynamicObject dataEntity = this.getModel().getDataEntity();
			
			DynamicObject org = dataEntity.getDynamicObject("createorg");
			// Without a creating organisation the query is refused before any confirmation dialog
			// appears.
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("创建组织不能为空。", "SrmSupplierRiskQueryEdit_1", "scm-srm-formplugin"));
				return;
			}
			String orgPkValue = String.valueOf(org.getPkValue());
			
			// The custom value must be a string, so the map is serialized to JSON. The id travels
			// as text and is parsed back with Long.valueOf, so pk 100 becomes "100" and then 100L.
			Map<String, Object> map = new HashMap<>(8);
			map.put("operateKey", operateKey);
			map.put("orgPkValue", orgPkValue);

			// 提示
			this.getView().showConfirm(ResManager.loadKDString("该操作调用了第三方的付费接口，请谨慎调用，如有疑问，请联系您所在企业的信息部门。", "SrmSupplierRiskQueryEdit_3", "scm-srm-formplugin"),
					null, MessageBoxOptions.OKCancel, null,
					new ConfirmCallBackListener(RISKQUERY_COMFIRM), null, JSON.toJSONString(map));
		}
	}
	
	/**
	 * 弹确认菜单弹窗回调
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String callBackId = event.getCallBackId();
		// Only a Yes result proceeds; any other answer or callback id does nothing.
		if (RISKQUERY_COMFIRM.equals(callBackId) && event.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			try {
				String customVaule = event.getCustomVaule();
				JSONObject parseObject = JSON.parseObject(customVaule);
				String orgIdStr = parseObject.getString("orgPkValue");
				Long orgId = Long.valueOf(orgIdStr);
				String operateKey = parseObject.getString("operateKey");
				
				Object result = BusinessRulesServiceUtils.load(model, orgId, operateKey);
				// The result is cast to a map holding success, data and message; a result of
				// another type throws ClassCastException, which the catch below turns into a tip.
				Map<String, Object> map = (Map<String, Object>) result;
				Object success = map.get("success");
				Object data = map.get("data");
				// A missing success, missing data or success other than TRUE shows the message
				// field instead of opening the form.
				if (success == null || data == null || !success.equals(Boolean.TRUE)) {
					Object message = map.get("message");
					this.getView().showTipNotification((String) message);
					return;
				}
				Map<String, Object> data1 = (Map<String, Object>) data;
				this.showForm(data1);
			} catch (Exception e) {
				log.error("打开风险查询页面异常", e);
				view.showTipNotification(ExceptionUtil.wrapExceptionErrorInfo(e));
			}
		}
	}
	
	/**
	 * 表单跳转。
	 */
	private void showForm(Map<String, Object> data1) {
		// 单据主键
		Object pkId = data1.get("pkid");
		// pkid selects the record to open, and entityKeys and isBillView pass through unchanged as
		// custom parameters of the opened form.
		Object entityKeys = data1.get("entityKeys");
		Object isBillView = data1.get("isBillView");
		
		// 创建showParameter对象
		BillShowParameter param = new BillShowParameter();
		// 单据主键
		param.setPkId(pkId);
		// 设置表单标识
		param.setFormId("pbd_business_info");
		// 设置打开样式
		param.getOpenStyle().setShowType(ShowType.InContainer);
		// 设置tab标签
		param.getOpenStyle().setTargetKey("tabrisk");
		// 设置单据状态为浏览
		param.setStatus(OperationStatus.VIEW);
		
		// 自定义参数
		param.setCustomParam("entityKeys", entityKeys);
		param.setCustomParam("isBillView", isBillView);
		
		// 打开页面
		this.getView().showForm(param);
	}
}
