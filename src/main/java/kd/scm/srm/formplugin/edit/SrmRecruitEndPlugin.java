/*
 * Ends a recruitment bill from a page that receives the bill's primary key as custom parameter
 * "billid". The "confirm" operation shows an OK/Cancel prompt with callback id "callbackid", and
 * confirmCallBack runs confirm() only when the answer compares equal to Yes. confirm() loads the
 * bill from storage, sets its business status from the page's "result" field, records the opinion,
 * the current user and the time, saves the bill straight to storage and closes the page.
 */
package kd.scm.srm.formplugin.edit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.SrmRecruitStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;

public class SrmRecruitEndPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (((AbstractOperate) args.getSource()).getOperateKey().equals("confirm")) {
            this.getView().showConfirm(
                    ResManager.loadKDString("是否进行招募结束处理？", "SrmRecruitEndPlugin_0", "scm-srm-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("callbackid"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("callbackid".equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.confirm();
        }
    }

    private void confirm() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        DynamicObject recruitBill = getSrmRecruitBillForSave();
        // If no bill matches the id, nothing is saved and the page stays open.
        if (recruitBill == null) {
            return;
        }

        String bizStatus = recruitBill.getString("bizstatus");

        Object result = model.getValue("result");
        // A result of ENDED is refused with an error when the bill is already ended, otherwise it
        // sets ended. COMPLETED is set without that check. A null or other result keeps the
        // business status but still records the confirmation fields and saves.
        if (result != null && result.toString().equals(SrmRecruitStatusEnum.ENDED.getValue())) {
            if (bizStatus.equals(SrmRecruitStatusEnum.ENDED.getValue())) {
                view.showErrorNotification(ResManager.loadKDString("已终止，无需终止。", "SrmRecruitEndPlugin_1", "scm-srm-formplugin"));
                return;
            }
            recruitBill.set("bizstatus", SrmRecruitStatusEnum.ENDED.getValue());
        } else if (result != null && result.toString().equals(SrmRecruitStatusEnum.COMPLETED.getValue())) {
            recruitBill.set("bizstatus", SrmRecruitStatusEnum.COMPLETED.getValue());
        }

        Date currDate = TimeServiceHelper.now();

        // The opinion comes from the page's "suggestion" field, the user id from the request
        // context, and the date from TimeServiceHelper.
        recruitBill.set("cfmopinion", model.getValue("suggestion"));
        recruitBill.set("cfm", RequestContext.get().getUserId());
        recruitBill.set("cfmdate", currDate);

        // The save goes straight to storage, so a form already showing this bill must reload to
        // see the change.
        SaveServiceHelper.save(recruitBill.getDynamicObjectType(), new Object[]{recruitBill});

        this.getView().close();
    }

    /**
     * 获取需要保存的单据对象
     *
     * @return 单据对象
     */
    private DynamicObject getSrmRecruitBillForSave() {
        Map<String, Map<String, Object>> params = getParams();

        // Loads "srm_recruit" with the select fields given by DynamicObjectUtil, filtered by the
        // id map, and returns the first match or null when none is found.
        String selectFields = DynamicObjectUtil.getSelectfields("srm_recruit", false);
        DynamicObject[] objs = ORMUtil.load("srm_recruit", selectFields, params);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * Builds a field-to-operator-to-value filter: billid "1001" gives {"id": {"=": 1001L}}. It
     * returns null when billid is absent, and a non-numeric billid makes Long.parseLong throw
     * NumberFormatException.
     */
    private Map<String, Map<String, Object>> getParams() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("billid");
        if (bidBillIdObj == null) {
            return null;
        }
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("=", Long.parseLong(bidBillIdObj.toString()));
        params.put("id", idMap);
        return params;
    }
}
