/*
 * Form plugin for the supplier improvement bill. It lets the confirm button through only for a
 * saved bill in the improve-submit status, and it blocks copying any bill that has a source bill.
 * After "new" it clears the supplier and source fields. After a successful confirm it opens the
 * srm_improvecfm page as a modal for the same bill id. When that page closes with action id
 * "callbackid", closedCallBack refreshes this view, so the id used in afterDoOperation and in
 * closedCallBack must stay the same. Picking a supplier copies its bizpartner onto the bill.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.enums.SrmImproveConfirmStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.OpenFormUtil;

/**
 * 供应商改善单
 *
 */
public class SrmImproveEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        // New bills open on the tabpageap page of the tabap tab control.
        BillFormUtil.activeTab(this.getView(), "tabap", "tabpageap");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals("bar_confirm", key)) {
            // The primary key is cast straight to long. A value of 0 means the bill has never been
            // saved, so the click is cancelled silently, with no message.
            long billId = (long) this.getModel().getDataEntity().getPkValue();
            if (billId == 0) {
                evt.setCancel(true);
                return;
            }
            String confirmStatus = this.getModel().getDataEntity().getString("confirmstatus");
            // A null status, or any value other than IMPROVE_SUBMIT, cancels the click with a tip,
            // so only bills in the improve-submit status reach the confirm operation.
            if (confirmStatus == null || !confirmStatus.equals(SrmImproveConfirmStatusEnum.IMPROVE_SUBMIT.getVal())) {
                this.getView().showTipNotification(ResManager.loadKDString("该单据不在改善提交状态，不能审批。", "SrmImproveEdit_1", "scm-srm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the close of the srm_improvecfm page opened in afterDoOperation carries this action
        // id. Refreshing reloads the bill after that modal page closes.
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            case "supplier": {
                DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject(propertyName);
                // Clearing the supplier returns early, so bizpartner keeps whatever value it had.
                if (supplier == null) {
                    return;
                }
                DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
                this.getModel().setValue("bizpartner", bizpartner);
            }
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.getModel();
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate fo = (AbstractOperate) args.getSource();
        String key = fo.getOperateKey();
        switch (key) {
            case "copy":
                // A non-blank srcbillid means the bill has a source bill. Copying it is refused
                // with a tip, and the operation is cancelled.
                if (StringUtils.isNotBlank((Object) this.getModel().getValue("srcbillid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能复制数据来源为空的单据。", "SrmImproveEdit_2", "scm-srm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate billListAp = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String key = billListAp.getOperateKey();
        switch (key) {
            case "new":
                // After "new" succeeds or fails alike, the supplier and all four source-bill
                // fields are set to empty strings, so the new bill starts with no supplier and no
                // source bill.
                this.getModel().setValue("supplier", "");
                this.getModel().setValue("srcbilltype", "");
                this.getModel().setValue("srcbillid", "");
                this.getModel().setValue("srcbillno", "");
                this.getModel().setValue("srcbillname", "");
                break;
            case "confirm":
                // Only a non-null, successful result opens the follow-up page. A failed confirm
                // leaves the view as it is.
                if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
                    long billId = (long) this.getModel().getDataEntity().getPkValue();
                    // Opens srm_improvecfm in edit status as a modal for this bill's id. Its close
                    // comes back through closedCallBack with action id "callbackid".
                    OpenFormUtil.openBillPage(this.getView(), "srm_improvecfm", billId, BillOperationStatus.EDIT,
                            ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
                }

            default:
                break;
        }
    }
}
