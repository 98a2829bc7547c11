/*
 * Handles the supplier change bill's form events: finished operations, data binding, the close of
 * a modal dialog, and edits to the supplier field. After a successful "chgeffect" operation it
 * re-reads the bill's status from the database. If the bill is audited and unconfirmed, it opens a
 * modal confirmation form. That form's close callback, keyed "callbackid", runs an agree or
 * disagree operation with the entered opinion and then refreshes. A successful "quickchange" opens
 * the supplier change page in a new tab and closes this view. After binding, it hides attachment
 * containers that have no files and shows or hides the right split panel depending on an approval
 * check.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.PurWorkFlowUtils;
import kd.scm.common.util.SupplierChangeValidator;
import kd.scm.srm.common.util.SupplierChgConfigFieldsUtil;

/**
 * desc: 供应商变更单单据插件
 *
 */
public class SrmSupChangeEdit extends AbstractBillPlugIn {

    /**
     * Used only to record failures while reading the attachment configuration in afterBindData.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * Every branch below runs only when the operation returned a non-null, successful result; a
     * failed or missing result leaves the view untouched.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        if (null == result || !result.isSuccess()) {
            return;
        }
        if ("chgeffect".equals(op.getOperateKey())) {
            // Status is read from the database by the current primary key rather than from the
            // in-memory model, so the check sees the values the operation persisted.
            DynamicObject query = QueryServiceHelper.queryOne("srm_supchange", "id,billstatus,cfmstatus",
                    new QFilter[]{new QFilter("id", "=", getModel().getDataEntity().getPkValue())});
            String billStatus = query.getString("billstatus");
            String cfmStatus = query.getString("cfmstatus");
            // Both conditions must hold: bill status equals the AUDIT value and confirm status
            // equals the UNCONFIRM value; any other pair shows the tip and opens no dialog.
            if (!billStatus.equals(BillStatusEnum.AUDIT.getVal()) || !cfmStatus.equals(ConfirmStatusEnum.UNCONFIRM.getVal())) {
                getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核, 生效状态为待处理的变更单才能进行生效处理。",
                        "SrmSupChangeEdit_0", "scm-srm-formplugin"));
                return;
            }
            // 执行供应商变更
            confirm();
        }
        if ("quickchange".equals(op.getOperateKey())) {
            // When validation fails, nothing further happens; on success the supplier id from the
            // message becomes the primary key of the page opened below.
            SupplierChangeValidator.Message message = SupplierChangeValidator.validQuickChange(this.getView(), this.getModel().getDataEntity().getPkValue(), "srm_supchange");
            if (!message.getResult()) {
                return;
            }
            long supplierId = message.getSupplierId();
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("supchange_id", this.getModel().getDataEntity().getPkValue());
            String billstatus = this.getModel().getDataEntity().getString("billstatus");
            // The bill number is passed only while status is "A"; for any other status only the
            // change id is sent.
            if ("A".equals(billstatus)) {
                paramMap.put("supchange_billno", this.getModel().getDataEntity().get("billno"));
            }
            OpenFormUtil.openBasePage(this.getView(), "srm_supplierchg", supplierId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap, null);
            // The current view closes once the supplier change tab has been opened.
            this.getView().close();
        }

        /**
         * 提交，撤销后刷新附件可见行
         */
        if ("submit".equals(op.getOperateKey()) || "unsubmit".equals(op.getOperateKey())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            // The first map pairs one attachment control key with a second control key, and the
            // second map gives the container to hide for that second key; a container is hidden
            // only when both controls exist and both hold zero files.
            Map<String, String> chgAttachFieldsMap = SupplierChgConfigFieldsUtil.getChgAttachFieldsMap(true);
            Map<String, String> chgAttachAdvconapMap = SupplierChgConfigFieldsUtil.getChgAttachAdvconapMap();
            for (Map.Entry<String, String> entry : chgAttachFieldsMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                AttachmentPanel oldAttachField = (AttachmentPanel) this.getControl(key);
                AttachmentPanel newAttachField = (AttachmentPanel) this.getControl(value);
                if(Objects.nonNull(oldAttachField) && Objects.nonNull(newAttachField) && oldAttachField.getAttachmentData().size() == 0 && newAttachField.getAttachmentData().size() == 0) {
                    String advconap = chgAttachAdvconapMap.get(value);
                    if (StringUtils.isNotBlank(advconap)) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{advconap});
                    }
                }
            }
            // The picture change entry controls "advconap3" separately: a null or empty collection
            // hides it.
            DynamicObjectCollection picchangedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("picchangedentry");
            if (picchangedentry == null || picchangedentry.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap3"});
            }
        } catch (Exception ex) {
            // Any exception in the visibility block is logged at info level and swallowed, so the
            // split panel handling below still runs.
            log.info("变更单中设置附件可见性时读取配置异常" + ex.getMessage());
        }

        SplitContainer splitContainer = (SplitContainer) this.getView().getControl("splitcontainerap");
        if (null == splitContainer) {
            return;
        }
        // The right panel is hidden or explicitly shown on each bind, so its state always follows
        // the current approval check.
        if (PurWorkFlowUtils.isNoApproval(this.getView(), this.getModel())) {
            splitContainer.hidePanel(SplitDirection.right, true);
        } else {
            splitContainer.hidePanel(SplitDirection.right, false);
        }
    }

    private void confirm() {
        // The callback id "callbackid" must match the id that closedCallBack tests for, or the
        // dialog's result is ignored.
        OpenFormUtil.openDynamicPage(this.getView(), "srm_supchgcfm", ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 弹出生效审批界面的回调
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            // If the dialog returns no data, no operation runs, but the refresh below still
            // happens.
            Map<String, String> paramMap = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (paramMap != null) {
                String opKey = paramMap.get("opKey");
                if ("confirm".equals(opKey)) {

                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("opinion", paramMap.get("opinion"));

                    String action = paramMap.get("result");
                    // A result of "B" runs the agree operation; any other value, including null,
                    // runs the disagree operation, and both carry the opinion as an operation
                    // variable.
                    if ("B".equals(action)) {
                        this.getView().invokeOperation("cfgcfmagree", operateOption);
                    } else {
                        this.getView().invokeOperation("cfgcfmunagree", operateOption);
                    }
                }
            }
            // The refresh runs on every close of this dialog, whatever the dialog returned.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String propertyName = propertyChangedArgs.getProperty().getName();
        switch (propertyName) {
            case "supplier":
                // Copies the chosen supplier's bizpartner into the bill; clearing the supplier
                // returns early and leaves bizpartner unchanged.
                DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject(propertyName);
                if (supplier == null) {
                    return;
                }
                DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
                this.getModel().setValue("bizpartner", bizpartner);
                break;
            default:
                break;
        }
    }

}
