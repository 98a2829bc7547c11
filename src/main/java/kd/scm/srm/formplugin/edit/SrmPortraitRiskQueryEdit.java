/*
 * Runs a paid supplier risk query from a portrait page and embeds the result in the risk query
 * tab. Selecting that tab invokes the riskquery operation, and when the operation finishes a
 * confirm dialog warns that a paid third-party interface will be called, carrying the operation
 * key and root org id as a JSON custom value. On confirmation, supplier ids from the portrait
 * context in the page cache are used to load one supplier. That supplier's creating org and the
 * operation key are sent to the pbd IBusinessRulesService load service. A successful reply with
 * data opens pbd_business_info in view mode inside the tab; any other reply or exception becomes a
 * tip notification.
 */
package kd.scm.srm.formplugin.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

public class SrmPortraitRiskQueryEdit extends AbstractBillPlugIn implements TabSelectListener {

    /**
     * Used only to record exceptions raised while handling the confirm dialog.
     */
    private static Log log = LogFactory.getLog(SrmPortraitRiskQueryEdit.class);

    /**
     * Serves twice: as the tab key whose selection starts the query, and as the container key
     * where showForm embeds the result form.
     */
    private static final String TABAP = "srm_risk_query";
    /**
     * Ties the confirm dialog opened in afterDoOperation to the branch in confirmCallBack.
     */
    private static final String RISKQUERY_COMFIRM = "RISKQUERY_COMFIRM";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getView().getControl("tabap");
        // The listener is attached only when the form has a "tabap" control, so a form without
        // that tab registers nothing.
        if (Objects.nonNull(tab)) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        // Every selection of this tab invokes the operation again, so the paid-call warning
        // appears on each visit; other tabs are ignored.
        if (TABAP.equals(tabKey)) {
            getView().invokeOperation("riskquery");
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("riskquery")) {
            //弹出确认框
            String orgPkValue = String.valueOf(OrgUnitServiceHelper.getRootOrgId());
            Map<String, Object> map = new HashMap<>(8);
            map.put("operateKey", operateKey);
            map.put("orgPkValue", orgPkValue);
            // The custom value is a JSON string such as
            // {"operateKey":"riskquery","orgPkValue":"<root id>"}, returned to confirmCallBack
            // under RISKQUERY_COMFIRM.
            getView().showConfirm(ResManager.loadKDString("该操作调用了第三方的付费接口，请谨慎调用，如有疑问，请联系您所在企业的信息部门。", "SrmPortraitRiskQueryEdit_0", "scm-srm-formplugin", new Object[0]), null, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(RISKQUERY_COMFIRM), null, JSON.toJSONString(map));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        this.getModel();
        final IFormView view = this.getView();
        final String callBackId = event.getCallBackId();
        // Continues only for this dialog's callback id and a Yes result; every other close does
        // nothing.
        if (RISKQUERY_COMFIRM.equals(callBackId) && event.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            try {
                String customValue = event.getCustomVaule();
                JSONObject parseObject = JSON.parseObject(customValue);
                String operateKey = parseObject.getString("operateKey");
                // Supplier ids come from the portrait context cached on the page, not from this
                // bill's data; a null list ends the handler silently.
                SrmPortraitContext context = ISrmPortraitStatistic.getContextFromCache(getPageCache());
                List<Long> supplierIds = context.getSupplierIds();
                if (supplierIds == null) {
                    return;
                }
                QFilter qFilter = new QFilter("id", "in", supplierIds);
                // createorg must be among the loaded fields because its primary key becomes the
                // org argument of the rules service.
                DynamicObject supplierInfo = BusinessDataServiceHelper.loadSingle("srm_supplier", "name,summary,regdate,societycreditcode,address,telephone,artificialperson,post,url,email,regcapital,curr,staffnum,supplier,createtime,auditdate,enable,auditstatus,entry_aptitude.aptitudetype1,entry_aptitude.aptitudetype,entry_aptitude.dateto,createorg", new QFilter[]{qFilter});
                if (supplierInfo == null) {
                    getView().showTipNotification(ResManager.loadKDString("供应商不能为空。", "SrmPortraitRiskQueryEdit_1", "scm-srm-formplugin", new Object[0]));
                    return;
                }
                DynamicObject org = supplierInfo.getDynamicObject("createorg");
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("创建组织不能为空。", "SrmPortraitRiskQueryEdit_2", "scm-srm-formplugin", new Object[0]));
                    return;
                }
                String orgIdStr = String.valueOf(org.getPkValue());
                // The primary key passes through String so any numeric key type ends up as the
                // Long the service call receives.
                Long orgId = Long.valueOf(orgIdStr);
                String billId = "srm_supplier";
                //查询表单信息
                Object result = DispatchServiceHelper.invokeBizService("scm", "pbd", "IBusinessRulesService", "load", new Object[]{orgId, billId, operateKey, supplierInfo});
                Map<String, Object> map = (Map<String, Object>) result;
                Object success = map.get("success");
                Object data = map.get("data");
                // Only a success value equal to Boolean true with non-null data opens the form;
                // otherwise the service's message is cast to String and shown.
                if (success != null && data != null && success.equals(true)) {
                    Map<String, Object> data1 = (Map<String, Object>) data;
                    showForm(data1);
                } else {
                    Object message = map.get("message");
                    getView().showTipNotification((String) message);
                }
            } catch (Exception e) {
                log.error("打开风险查询页面异常", e);
                view.showTipNotification(ExceptionUtil.wrapExceptionErrorInfo(e));
            }
        }
    }

    /**
     * Reads pkid, entityKeys and isBillView from the service data and opens that record read-only
     * inside the risk query tab, passing entityKeys and isBillView on as custom parameters.
     */
    private void showForm(Map<String, Object> data) {
        Object pkId = data.get("pkid");
        Object entityKeys = data.get("entityKeys");
        Object isBillView = data.get("isBillView");
        BillShowParameter param = new BillShowParameter();
        param.setPkId(pkId);
        param.setFormId("pbd_business_info");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(TABAP);
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParam("entityKeys", entityKeys);
        param.setCustomParam("isBillView", isBillView);
        getView().showForm(param);
    }
}
