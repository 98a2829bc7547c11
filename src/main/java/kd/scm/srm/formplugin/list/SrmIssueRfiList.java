/*
 * Customizes the invitation bill list (srm_issuerfi). When the custom parameter
 * fromAdmitancePanelFlag is true, it presets the common filters and fills the supplier-name fast
 * filter from the searchText parameter. It also runs a two-step email resend. After a successful
 * "resendemail" operation, resendemail checks the selected bill and asks for confirmation.
 * confirmCallBack then checks that the registration records still exist, and confirmResendEmail
 * extends the mail validity, saves the bill and sends the email. Each step reads the selected row
 * from the view again, so the selection must not change between them.
 */
package kd.scm.srm.formplugin.list;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.common.SrmIssueRfiUtil;
import kd.scm.srm.common.SrmSendEmailUtil;

/**
 * @desc 邀约单列表
 */
public class SrmIssueRfiList extends AbstractListPlugin {

    /**
     * Page-cache key. filterContainerInit stores "1" under it only after a non-blank search text
     * was applied. From then on isFromAdmitancePanel returns false, so later filter
     * initialisations on the same page skip the panel defaults.
     */
    private static final String NEED_CLEAR_FILTER_STR = "needClearFilter";
    private static final int maxSelectLength = 1;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 仅在从准入全景面板打开时设置默认过滤条件
        if (!isFromAdmitancePanel()) {
            return;
        }

        // 组织、创建时间默认为空 & 单据状态默认为C & 确认书默认为否（N）
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if ("org.name".equals(fieldName)
                    || "org.number".equals(fieldName)
                    || "org.id".equals(fieldName)
                    || "createtime".equals(fieldName)) {

                // An empty default leaves the organisation and creation-time filters with no
                // preset value.
                commonFilterColumn.setDefaultValue("");
            }

            if ("billstatus".equals(fieldName)) {
                commonFilterColumn.setDefaultValue("C");
            }

            if ("haveconfirm".equals(fieldName)) {
                commonFilterColumn.setDefaultValues(new Object[] { "N" });
            }
        }

        // 供应商名称快速过滤默认取传入的搜索文本
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        // searchStr starts empty, so a missing custom-param map and a missing searchText key both
        // reach the blank check. The method then returns without touching the fast filters or the
        // page cache.
        String searchStr = "";
        if (null != customParamsMap) {
            Object searchTextObj = customParamsMap.get("searchText");
            searchStr = (null == searchTextObj) ? searchStr : searchTextObj.toString();
        }
        if (StringUtils.isBlank(searchStr)) {
            return;
        }

        for (FilterColumn fastFilterColumn : fastFilterColumns) {
            String fieldNameStr = fastFilterColumn.getFieldName();
            if ("suppliername".equals(fieldNameStr)) {
                fastFilterColumn.setDefaultValue(searchStr);
            }
        }

        // Written last, so the flag is cached only when every default, including the supplier
        // name, has been applied.
        getView().getPageCache().put(NEED_CLEAR_FILTER_STR, "1");
    }

    private Boolean isFromAdmitancePanel() {
        Boolean result = Boolean.FALSE;
        // A non-blank cached flag returns false before the custom parameters are read.
        String needClearFilterFlag = this.getPageCache().get(NEED_CLEAR_FILTER_STR);
        if (StringUtils.isNotBlank(needClearFilterFlag)) {
            return result;
        }

        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParamsMap) {
            Object flagObj = customParamsMap.get("fromAdmitancePanelFlag");
            // A missing map or missing key yields FALSE; any value that is present is cast to
            // Boolean.
            result = (null == flagObj) ? Boolean.FALSE : (Boolean) flagObj;
        }

        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Follow-up runs only for a non-null, successful operation result; a failure leaves the
        // list untouched.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            switch (operateKey) {
                case "resendemail":
                    resendemail();
                    break;
                default:
                    break;
            }
        }
    }

    private void resendemail() {
        IFormView view = this.getView();
        // A null selection ends the flow without any message.
        DynamicObject issuerfiBill = BillFormUtil.getSelectData(view, "srm_issuerfi");
        if (issuerfiBill == null) {
            return;
        }

        // 判断邮件能否重新发送
        Map<String, Object> checkMap = SrmIssueRfiUtil.verifyResendEmail(issuerfiBill);
        // verifyResendEmail reports its verdict as the strings "true" or "false" under "succed".
        // Any other value, including a missing key, shows nothing.
        if ("false".equals(checkMap.get("succed"))) {
            view.showTipNotification(checkMap.get("message").toString());
        } else if ("true".equals(checkMap.get("succed"))) {
            // The callback id "confirmResendEmail" links this dialog to confirmCallBack; the
            // resend itself happens only there.
            view.showConfirm(ResManager.loadKDString("将重新发送邀约邮件，邮件有效期为7天，是否确认？", "SrmIssueRfiList_0",
                    "scm-srm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmResendEmail"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a result equal to MessageBoxResult.Yes continues; cancelling the OK/Cancel box
        // changes nothing.
        if ("confirmResendEmail".equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {

            // 判断是否合法 注册用户/注册资料已被删除
            DynamicObject issuerfiBill = BillFormUtil.getSelectData(this.getView(), "srm_issuerfi");
            if (issuerfiBill != null) {
                String email = issuerfiBill.getString("email");
                // The bill's email is looked up both as an srm_user number and as an
                // srm_supplierreg phone. The three branches below report which record is missing
                // and return before anything is saved.
                boolean hasSrmUser = QueryServiceHelper.exists("srm_user", new QFilter[] { new QFilter("number", "=", email) });
                boolean hasSrmSupplierReg = QueryServiceHelper.exists("srm_supplierreg", new QFilter[] { new QFilter("phone", "=", email) });
                if (!hasSrmUser && !hasSrmSupplierReg) {
                    this.getView().showTipNotification(ResManager.loadKDString("注册用户和注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiList_2",
                            "scm-srm-formplugin", new Object[0]));
                    return;

                } else if (!hasSrmUser) {
                    this.getView().showTipNotification(ResManager.loadKDString("注册用户不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiList_3",
                            "scm-srm-formplugin", new Object[0]));
                    return;

                } else if (!hasSrmSupplierReg) {
                    this.getView().showTipNotification(ResManager.loadKDString("注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiList_4",
                            "scm-srm-formplugin", new Object[0]));
                    return;
                }
            }

            // The save and send happen before updateView, so the refreshed list shows the new mail
            // validity.
            this.confirmResendEmail();
            getView().updateView();
        }
    }

    private void confirmResendEmail() {
        IFormView view = this.getView();
        DynamicObject issuerfiBill = BillFormUtil.getSelectData(view, "srm_issuerfi");

        // Validity is set to seven days after DateUtil.formatEndDate of the current server time,
        // which matches the seven days stated in the confirmation text.
        issuerfiBill.set("mailvalidity",
                DateUtil.addDays(DateUtil.formatEndDate(TimeServiceHelper.now()), 7));
        // The bill is saved before the supplier lookup, so the new validity is kept even when no
        // adm_supplierreg matches and no mail is sent.
        SaveServiceHelper.save(new DynamicObject[] { issuerfiBill });

        String suppliername = issuerfiBill.getString("suppliername");
        // The supplier registration is matched by name only. With no match the method shows a tip
        // and returns without sending; the success notification follows a send only.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("adm_supplierreg", "id", new QFilter[]{new QFilter("name", "=", suppliername)});
        if (Objects.isNull(dynamicObject)) {
            view.showTipNotification(ResManager.loadKDString("注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiList_4",
                    "scm-srm-formplugin", new Object[0]));
            return;
        }
        Long id = dynamicObject.getLong("id");

        SrmSendEmailUtil.sendEmail(new DynamicObject[] { issuerfiBill }, id);
        view.showSuccessNotification(ResManager.loadKDString("重发成功。", "SrmIssueRfiList_1", "scm-srm-formplugin", new Object[0]));
    }
}
