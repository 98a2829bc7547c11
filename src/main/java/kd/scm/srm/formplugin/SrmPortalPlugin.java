/*
 * Serves the portal's register and login entry points. After binding, the login hyperlink is
 * pointed at login.html under the domain context URL. Clicking register looks for help notices
 * flagged as required reading at registration. If any are found, a notice page opens in a new tab,
 * and its close callback opens registration with agree=true, but only when that page returns
 * "agree". If none are found, registration opens directly as a modal, and the temporary login
 * control opens the login form as a modal.
 */
package kd.scm.srm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.OpenFormUtil;

/**
 * 门户页面插件：注册与登录入口
 */
public class SrmPortalPlugin extends AbstractFormPlugin{
	
	/**
	 * These keys must be compile-time constants because they are used as switch case labels.
	 */
	private final static String REGIST = "regist";
	
	private final static String LOGIN_TMP = "login_tmp";
	
	private final static String LOGIN = "login";

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		this.addClickListeners(REGIST);
		this.addClickListeners(LOGIN_TMP);
	}
	
	public void afterBindData(EventObject e) {
		// The URL is rebuilt on every bind from the current domain context.
		String url = UrlService.getDomainContextUrl()+"/login.html";
		Hyperlink login = (Hyperlink)this.getView().getControl(LOGIN);
		login.setUrl(url);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case REGIST:
			// 查找注册必读公告的单据ID
			QFilter qFilter = new QFilter("biztype", "=", "2");
			qFilter.and(new QFilter("status", "=", "1"));
			qFilter.and(new QFilter("billstatus","=","C"));
			qFilter.and(new QFilter("necessaryreg","=",true));
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
					"srm_srmhelp", "id,necessaryreg", new QFilter[] { qFilter });
			//根据是否存在公告来判断，进入新注册页面还是老注册页面
			if(!CollectionUtils.isEmpty(dynamicObjects)) {
				//老注册页面
				StringBuilder noticeIds = new StringBuilder(32);
				for (DynamicObject dynamicObject : dynamicObjects) {
					// Each id is followed by a comma, so ids 101 and 102 become "101,102,".
					noticeIds.append(dynamicObject.get("id").toString()).append(",");//公告Id
				}
				Map<String, Object> parm = new HashMap<>(1);
				// The StringBuilder itself is placed in the map, not a String.
				parm.put("noticeId", noticeIds);
				parm.put("type", "oldsrm");
				OpenFormUtil.openBillPage(this.getView(), "srm_srmhelp_query_reg",null, BillOperationStatus.EDIT, ShowType.MainNewTabPage, parm,
						new CloseCallBack(this, "callbackid"));
			}else {
				//新注册页面
				OpenFormUtil.openDynamicPage(this.getView(), "adm_register", ShowType.Modal,null,null);
			}
			break;
		case LOGIN_TMP:
			OpenFormUtil.openDynamicPage(this.getView(), "adm_login", ShowType.Modal,null,null);
			break;
		default:
			break;
		}
	}

	/**
	 * 监听页面回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();// 返回数据
		//是否同意注册取决于页面返回数据
		if ("callbackid".equals(closedCallBackEvent.getActionId()) && Objects.nonNull(returnData)
				&& "agree".equals(returnData.toString())) {

			Map<String, Object> parm = new HashMap<>(1);
			parm.put("agree", "true");
        	OpenFormUtil.openDynamicPage(this.getView(), "adm_register", ShowType.Modal,parm,null);
        }
}
}
