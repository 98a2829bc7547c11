/*
 * Drives the supplier registration bill form. On binding, it clears the changed flag, opens the
 * status tab that matches auditstatus, and hides all four mismatch markers. It then compares the
 * credit code, legal person, registered address and establishment date with company information,
 * showing each mismatching marker with a hover tip that quotes the looked-up value. That
 * information comes from BusinessRulesServiceUtils.loadBusinessInfos, or else from a lookup by
 * company name. Name edits go to BusinessRulesServiceUtils.input with the old value, save and
 * submit tidy the contact fields, and status operations re-sync the tab.
 */
package kd.scm.srm.formplugin.edit;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.cloudkingdee.CloudDataUtils;
import kd.scm.common.cloudkingdee.CompanyInfo;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.srm.common.BusinessRulesServiceUtils;

/**
 * SRM申请注册模版编辑插件。
 */
public class SrmSupplierRegEdit extends AbstractBillPlugIn {
	
	private static Log log = LogFactory.getLog(SrmSupplierRegEdit.class);
	
	/**
	 * Only the name field has handling, and the old value is read from changeSet[0] alone. Any
	 * exception from the rules call is logged and shown as a tip instead of being thrown back to
	 * the framework.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		ChangeData[] changeSet = args.getChangeSet();
		IDataEntityProperty property = args.getProperty();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String propertyName = property.getName();
		switch (propertyName) {
			case "name":	// 供应商名字改变
				Object oldNameValue = changeSet[0].getOldValue();
				try {
					BusinessRulesServiceUtils.input(view, model, propertyName, oldNameValue);
				} catch (Exception e) {
					log.error("加载供应商数据异常", e);
					view.showTipNotification(ExceptionUtil.wrapExceptionErrorInfo(e));
				} 
				break;
			default:
				break;
		}
	}
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setCheckDataChange(false);// 不检查单据是否有改动且未保存
	}
	
	/**
	 * The order matters here. resetStatus clears the changed flag and picks the tab,
	 * setStatusVisible(true) hides every marker, and only then does checkData reveal the
	 * mismatching ones, so markers from an earlier binding do not stay visible.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.resetStatus();
		this.setStatusVisible(true);
		// auditstatus is compared with the SUCCESS enum value; for any other status both buttons
		// keep their visibility.
		if (SrmSupplierStatusEnum.SUCCESS.getValue().equals(this.getModel().getValue("auditstatus"))) {
			// 已生效单据，不允许退回、撤销
			this.getView().setVisible(false, new String[] { "bar_backreject" });
			this.getView().setVisible(false, new String[] { "bar_unsubmit" });
		}
		
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// 加载大数据
		CompanyInfo companyInfo = BusinessRulesServiceUtils.loadBusinessInfos(dataEntity); 
		// The lookup by name runs only when loadBusinessInfos returns null; if both give null, all
		// markers stay hidden.
		if (companyInfo == null) {
			// 按企业名称查询企业信息
			companyInfo = this.getCompanyInfo(); 
		}
		if (companyInfo == null) {
			// 为空时，不用校验
			return;
		}
		this.checkData(companyInfo); // 校验大数据与单据数据
	}
	
	/**
	 * 校验大数据与单据数据。
	 */
	private void checkData(CompanyInfo companyInfo) {
		IDataModel model = this.getModel();
		String societycreditcode = (String) model.getValue("societycreditcode"); // 信用代码
		String artificialperson = null; // 法人
		OrmLocaleValue artificialpersonlocal = (OrmLocaleValue) model.getValue("artificialperson");
		if (artificialpersonlocal != null) {
			artificialperson = artificialpersonlocal.getLocaleValue_zh_CN();
		}
		String regaddress = null; // 注册地址
		OrmLocaleValue regaddresslocal = (OrmLocaleValue) model.getValue("regaddress");
		if (regaddresslocal != null) {
			regaddress = regaddresslocal.getLocaleValue_zh_CN();
		}
		Date regdate = (Date) model.getValue("regdate"); // 注册日期
		
		if (companyInfo.getAddress() != null && !companyInfo.getAddress().equals(regaddress)) {
			this.setTipes("fail_regaddress", companyInfo.getAddress()); // 地址校验
		}
		if (companyInfo.getSocialCreditCode() != null && !companyInfo.getSocialCreditCode().equals(societycreditcode)) {
			this.setTipes("fail_societycreditcode", companyInfo.getSocialCreditCode()); // 信用码校验
		}
		if (companyInfo.getEstablisDate() != null && !companyInfo.getEstablisDate().equals(regdate)) {
			this.setTipes("fail_regdate", DateUtil.date2str(companyInfo.getEstablisDate(), "yyyy-MM-dd")); // 成立时间校验
		}
		if (companyInfo.getLegalPerson() != null && !companyInfo.getLegalPerson().equals(artificialperson)) {
			this.setTipes("fail_artificialperson", companyInfo.getLegalPerson()); // 法人校验
		}
	}
	
	/**
	 * 获取注册企业信息。
	 */
	private CompanyInfo getCompanyInfo() {
		OrmLocaleValue companynamelocal = (OrmLocaleValue) this.getModel().getValue("name");
		if (companynamelocal == null) {
			return null;
		}
		String companyname = companynamelocal.getLocaleValue();
		return CloudDataUtils.getCompanyInfo(companyname);
	}
	
	/**
	 * 设置校验提示。
	 */
	private void setTipes(String name, String tip) {
		this.getView().setVisible(Boolean.TRUE, new String[] {name});
		Vector cector = (Vector) this.getView().getControl(name);
		Tips tips = new Tips();
		LocaleString local = new LocaleString();
		local.setLocaleValue(
				ResManager.loadResFormat(ResManager.loadKDString("所填信息与大数据验证不相符，大数据信息为：%1", "SrmSupplierRegEdit_2", "scm-srm-formplugin"),
						"SrmSupplierRegEdit_2", "scm-srm-formplugin", tip));
		tips.setContent(local);
		tips.setType("text");
		tips.setShowIcon(false);
		tips.setTriggerType("hover");
		// 添加
		cector.addTips(tips);
	}
	
	/**
	 * 设置大数据状态。
	 */
	private void setStatusVisible(boolean isInit) {
		// 表单初始化时隐藏所有校验失败标识
		if (isInit) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"fail_societycreditcode"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"fail_artificialperson"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"fail_regdate"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"fail_regaddress"});
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		// 保存或提交时去除联系人、电话中的空格
		if ("savedata".equals(operateKey) || "submit".equals(operateKey)) {
			String linkman = this.getModel().getDataEntity().getString("linkman");
			String phone = this.getModel().getDataEntity().getString("phone");
			if (StringUtils.isNotBlank(linkman)) {
				this.getModel().setValue("linkman", linkman.trim());
			}
			if (StringUtils.isNotBlank(phone)) {
				this.getModel().setValue("phone", phone.replace(" ", ""));
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// These operations can change auditstatus, so the status tab is chosen again afterwards.
		switch (operateKey) {
			case "submit":
			case "unsubmit":
			case "audit":
			case "unaudit":
			case "reject":
			case "rejection":
				this.resetStatus();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Clears the changed flag first. It then activates, inside status_tabap, the tab named by the
	 * lower-cased status plus "tab", so status "A" selects "atab". With a null status only the
	 * flag is cleared.
	 */
	public void resetStatus() {
		this.getModel().setDataChanged(false);
		DynamicObject obj = this.getModel().getDataEntity();
		String bizStatus = obj.getString("auditstatus");
		if (bizStatus == null) {
			return;
		}
		BillFormUtil.activeTab(this.getView(), "status_tabap", bizStatus.toLowerCase() + "tab");
	}
}
