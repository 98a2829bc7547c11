/*
 * Edit plugin for the questionnaire bill: it fills the entryentity rows with questionnaire
 * contents and handles resending the invitation email. The rows come from the contents configured
 * for the business type of the linked certification application and the bill's org. When no
 * contents are configured for it, or when no application is set, they come from all enabled
 * pbd_rficontent records in status C, ordered by seqnumber. beforeBindData re-sorts the existing
 * rows by their content's seqnumber before they are shown. Resending runs in order: the
 * resendemail operation must succeed, then the SrmIssueRfiUtil check, a confirm dialog, checks
 * that the user and the registration exist, and finally the validity is extended, the bill saved,
 * the email sent and the parent view refreshed.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.RfiVisibleUtil;
import kd.scm.srm.common.SrmIssueRfiUtil;
import kd.scm.srm.common.SrmSendEmailUtil;

/**
 * @description 问卷单编辑插件
 */
public class SrmIssueRfiEdit extends AbstractBillPlugIn {
    private static final int maxSelectLength = 1;
    private static Log logger = LogFactory.getLog(SrmIssueRfiEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        //第一次新增的时候 获取基础资料预置的考察问卷
        setRfiEntry();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        if ("certifiapply".equals(name)) {
            // An id of 0 means the application was cleared. setRfiEntry then fills rows only if
            // the entry is empty, so rows taken from a previous application stay on the bill.
            long certifiapplyId = getModel().getDataEntity().getLong("certifiapply.id");
            if (certifiapplyId == 0L) {
                setRfiEntry();
                return;
            }
            // Only the biztype of the selected application is read. It picks which configured
            // contents apply.
            DynamicObject srm_certificationapply = QueryServiceHelper.queryOne("srm_certificationapply", "biztype", new QFilter[]{new QFilter("id", "=", certifiapplyId)});
            long orgId = getModel().getDataEntity().getLong("org.id");
            long bizTypeId = srm_certificationapply.getLong("biztype");
            // Rows of this result carry entryentity.rficontent, entryentity.required and
            // entryentity.rfidesc for the given biztype and the bill's org.
            DynamicObjectCollection rfiConfigContents = RfiVisibleUtil.queryRfiContentByBiztype(bizTypeId, orgId);
            getModel().setValue("biztype", bizTypeId);
            DynamicObjectCollection defaultRfiConfigContents = null;
            List<DynamicObject> sortRfiConfigContents = new ArrayList<>();
            //获取基础资料预置的考察问卷
            if (rfiConfigContents.isEmpty()) {
                // Defaults are loaded only when nothing is configured for the business type. After
                // the query's own order, the stream sorts by the integer value, so seqnumbers "9"
                // and "10" come out as 9 then 10.
                defaultRfiConfigContents = QueryServiceHelper.query("pbd_rficontent", "id,name,seqnumber", new QFilter[]{new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"))}, "seqnumber");
                try {
                    sortRfiConfigContents = defaultRfiConfigContents.stream()
                            //按seqnumber正序
                            .sorted((x, y) -> Integer.parseInt(x.getString("seqnumber")) - Integer.parseInt(y.getString("seqnumber")))
                            .collect(Collectors.toList());
                } catch (Exception numberFormatException) {
                    //seqnumber无法转整形异常
                    logger.error("排序失败：" + numberFormatException.getMessage());
                    // If any seqnumber is not an integer, parseInt throws. The error is logged and
                    // the query's order is kept.
                    sortRfiConfigContents = defaultRfiConfigContents;
                }
            }
            //清空entryentity
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // Existing rows are always removed first, so rows from a previously chosen application
            // never mix with the new set.
            model.deleteEntryData("entryentity");
            TableValueSetter vs = new TableValueSetter();
            // i is the row index in the setter; every set call with the same i fills the same new
            // row.
            int i = 0;
            // Configured contents win over the defaults. They bring required and rfidesc from the
            // configuration, while default rows get required false and no description.
            if (!rfiConfigContents.isEmpty()) {
                for (DynamicObject data : rfiConfigContents) {
                    vs.set("rficontent_id", data.get("entryentity.rficontent"),i);
                    vs.set("required", data.getBoolean("entryentity.required"),i);
                    vs.set("rfidesc", data.getString("entryentity.rfidesc"),i);
                    i++;
                }
            } else if (!sortRfiConfigContents.isEmpty()) {
                //获取行
                for (DynamicObject data : sortRfiConfigContents) {
                    vs.set("rficontent_id", data.getLong("id"), i);
                    vs.set("required", false, i);
                    i++;
                }
            }
            model.batchCreateNewEntryRow("entryentity", vs);
            getView().updateView("biztype");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    private void setRfiEntry() {
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        // Rows are filled only when the entry exists and is empty, so a bill that already has rows
        // is left untouched.
        if (entryentity != null && entryentity.isEmpty()) {
            DynamicObjectCollection defaultRfiConfigContents = null;
            List<DynamicObject> sortRfiConfigContents = new ArrayList<>();
            //获取基础资料预置的考察问卷
                defaultRfiConfigContents = QueryServiceHelper.query("pbd_rficontent", "id,name,seqnumber", new QFilter[]{new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"))}, "seqnumber");
                try {
                    sortRfiConfigContents = defaultRfiConfigContents.stream()
                            //按seqnumber正序
                            .sorted((x, y) -> Integer.parseInt(x.getString("seqnumber")) - Integer.parseInt(y.getString("seqnumber")))
                            .collect(Collectors.toList());
                } catch (Exception numberFormatException) {
                    //seqnumber无法转整形异常
                    logger.error("排序失败：" + numberFormatException.getMessage());
                    sortRfiConfigContents = defaultRfiConfigContents;
                }
            //清空entryentity
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.deleteEntryData("entryentity");
            TableValueSetter vs = new TableValueSetter();
            int i = 0;

                //获取行
                for (DynamicObject data : sortRfiConfigContents) {
                    vs.set("rficontent_id", data.getLong("id"), i);
                    vs.set("required", false, i);
                    i++;
                }
            model.batchCreateNewEntryRow("entryentity", vs);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Loads the full entity, entry rows included, and sorts the rows in place by the seqnumber
        // of each row's rficontent. A row with a non-integer seqnumber, or with no rficontent,
        // makes the sort throw. The failure is logged and binding goes on.
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(entryentity)) {
                try {
                entryentity.sort((x, y) -> Integer.parseInt(x.getDynamicObject("rficontent").getString("seqnumber")) - Integer.parseInt(y.getDynamicObject("rficontent").getString("seqnumber")));
                } catch (Exception numberFormatException) {
                    logger.error("按seqnumber排序失败：" + numberFormatException.getMessage());
                }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
            case "bar_submit":
                // Runs before the save or submit operation, so the trimmed name is the one stored.
                // A null or blank name is left unchanged. confirmResendEmail later looks up
                // adm_supplierreg by this exact stored name.
                Object suppliernameobj = getModel().getValue("suppliername");
                if (suppliernameobj != null && StringUtils.isNotBlank(suppliernameobj.toString())) {
                    getModel().setValue("suppliername", suppliernameobj.toString().trim());
                }
                break;
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Resending starts only after the resendemail operation itself returns a successful
        // result.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "resendemail":
                    resendemail();
                    break;
            }
        }
    }


    private void resendemail() {
        IFormView view = this.getView();

        DynamicObject issuerfiBill = getModel().getDataEntity(true);
        if (issuerfiBill == null) {
            return;
        }
        // The map reports "succed" as the string "true" or "false", with the reason under
        // "message". Any other value, or a missing key, ends here with no dialog and no tip.
        Map<String, Object> checkMap = SrmIssueRfiUtil.verifyResendEmail(issuerfiBill);
        if ("false".equals(checkMap.get("succed"))) {
            view.showTipNotification(checkMap.get("message").toString());
            return;
        }
        if ("true".equals(checkMap.get("succed"))) {
            // The user's answer comes back through confirmCallBack with callback id
            // "confirmResendEmail".
            view.showConfirm(ResManager.loadKDString("将重新发送邀约邮件，邮件有效期为7天，是否确认？", "SrmIssueRfiEdit_0", "scm-srm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                    "confirmResendEmail"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirmResendEmail".equals(callBackId)) {
                MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
                // Only a Yes result proceeds. Any other answer ends the callback with no action.
                if (messageBoxResult.compareTo(MessageBoxResult.Yes) == 0) {
                    DynamicObject issuerfiBill = getModel().getDataEntity(true);
                    if (issuerfiBill != null) {
                        String email = issuerfiBill.getString("email");
                        // The bill's email is matched against the srm_user number and the
                        // srm_supplierreg phone. Both must exist, and the three messages tell
                        // which one is missing.
                        boolean hasSrmUser = QueryServiceHelper.exists("srm_user", new QFilter[]{new QFilter("number", "=", email)});
                        boolean hasSrmSupplierReg = QueryServiceHelper.exists("srm_supplierreg", new QFilter[]{new QFilter("phone", "=", email)});
                        if (!hasSrmUser && !hasSrmSupplierReg) {
                            this.getView().showTipNotification(ResManager.loadKDString("注册用户和注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiEdit_2", "scm-srm-formplugin", new Object[0]));
                            return;
                        }
                        if (!hasSrmUser) {
                            this.getView().showTipNotification(ResManager.loadKDString("注册用户不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiEdit_3", "scm-srm-formplugin", new Object[0]));
                            return;
                        }
                        if (!hasSrmSupplierReg) {
                            this.getView().showTipNotification(ResManager.loadKDString("注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiEdit_4", "scm-srm-formplugin", new Object[0]));
                            return;
                        }
                    }
                    confirmResendEmail();
                    this.getView().updateView();
                    // The parent view is refreshed and the action is pushed to it, so the list
                    // behind this form shows the saved validity.
                    IFormView parentView = this.getView().getParentView();
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
        }
    }

    private void confirmResendEmail() {
        DynamicObject issuerfiBill = getModel().getDataEntity(true);
        //修改邮件有效期
        issuerfiBill.set("mailvalidity", DateUtil.addDays(DateUtil.formatEndDate(TimeServiceHelper.now()), 7));
        // The save happens before the email is sent, so the new validity is stored even when the
        // supplier lookup below fails and no email goes out.
        SaveServiceHelper.save(new DynamicObject[]{issuerfiBill});
        //重新发送邮件
        String suppliername = issuerfiBill.getString("suppliername");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("adm_supplierreg", "id", new QFilter[]{new QFilter("name", "=", suppliername)});
        if (Objects.isNull(dynamicObject)){
            // When no adm_supplierreg record has this name, the miss is logged and told, and no
            // email is sent.
            logger.info("根据供应商名称查询供应商id为空" + suppliername);
            this.getView().showTipNotification(ResManager.loadKDString("注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiEdit_4", "scm-srm-formplugin", new Object[0]));
            return;
        }
        Long id = dynamicObject.getLong("id");
        SrmSendEmailUtil.sendEmail(new DynamicObject[]{issuerfiBill}, id);
        this.getView().showSuccessNotification(ResManager.loadKDString("重发成功。","SrmIssueRfiEdit_1", "scm-srm-formplugin", new Object[0]));
    }

}
