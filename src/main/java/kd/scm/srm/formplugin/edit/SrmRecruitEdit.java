/*
 * Drives the recruitment bill's edit form. It keeps a rich-text editor and the "content" field in
 * step, blocks the push and terminate toolbar buttons unless the bill is in the right state, and
 * keeps a status tab in line with the business status. Text is copied by hand from the editor into
 * the model before save or submit, and back from the model into the editor after data binding and
 * after every operation. Terminating opens a modal page that gets the bill's primary key. When
 * that page closes, the bill is reloaded and the tab named after the lower-cased business status
 * is selected again.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillModel;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmRecruitStatusEnum;
import kd.scm.common.util.BillFormUtil;

public class SrmRecruitEdit extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        IDataModel model = this.getModel();
        // The event source is cast to AbstractOperate to read the operation key; only "save" and
        // "submit" act below, and every other key passes through untouched.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();

        switch (operateKey) {
            case "save":
            case "submit":
                // 保存前获取富文本控件的内容添加到模型中
                RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
                // Without this copy the stored "content" would keep the value it held when the
                // form was bound, not what the user typed.
                String text = richTextEditor.getText();
                model.setValue("content", text);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels a toolbar click, with a tip, when the bill is in the wrong state; keys other than
     * the three checked below are never cancelled here.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // An empty item key ends the check early without cancelling.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        if (key.equals("bar_push") || key.equals("bar_push1688") || key.equals("bar_terminate")) {
            DynamicObject obj = this.getModel().getDataEntity();
            // With no data entity no status can be read, so the click is cancelled without a tip.
            if (obj == null) {
                evt.setCancel(true);
                return;
            }
            String billstatus = obj.getString("billstatus");
            String bizstatus = obj.getString("bizstatus");
            // pushnotice and push1688 act as flags: 0 means the notice, or the 1688 push, has not
            // been made yet, and any other value blocks a repeat.
            int pushnotice = obj.getInt("pushnotice");
            int push1688 = obj.getInt("push1688");
            switch (key) {
                case "bar_push":
                    // Publishing a notice needs an audited bill in recruiting status whose notice
                    // flag is 0; an audited, recruiting bill with pushnotice 1 is refused.
                    if (!(billstatus.equals(BillStatusEnum.AUDIT.getVal())
                            && bizstatus.equals(SrmRecruitStatusEnum.RECRUITING.getValue()) && pushnotice == 0)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("只有项目状态为招募中，未发布过公告的招募单才能发布公告。",
                                        "SrmRecruitEdit_0", "scm-srm-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                case "bar_push1688":
                    // Same rule as for the notice, but checked against the push1688 flag.
                    if (!(billstatus.equals(BillStatusEnum.AUDIT.getVal())
                            && bizstatus.equals(SrmRecruitStatusEnum.RECRUITING.getValue()) && push1688 == 0)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("只有项目状态为招募中，未发布过1688的招募单才能发布到1688。",
                                        "SrmRecruitEdit_1", "scm-srm-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // This check runs for all three keys once the per-key checks pass, so pushing and
            // terminating alike need an audited bill in recruiting status; a failed push also gets
            // this termination tip.
            if (!(billstatus.equals(BillStatusEnum.AUDIT.getVal())
                    && bizstatus.equals(SrmRecruitStatusEnum.RECRUITING.getValue()))) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("项目状态为招募中的招募单才能结束。", "SrmRecruitEdit_2",
                                "scm-srm-formplugin"));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Runs only for clicks that beforeItemClick let through: terminate opens the end-handling
     * page, and preview shows this bill in a modal form.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_terminate":
                this.terninate();
                break;
            case "preview":
                // The cast means the model must hold the primary key as a Long here.
                Long id = (Long) this.getModel().getValue("id");
                this.showDetailPage(id);
                break;
        }
    }

    /**
     * 跳转到公告详情页
     * @param id
     * 公告id
     */
    private void showDetailPage(Long id) {
        // Opens form "adm_recruit" modally on the record with this primary key.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("adm_recruit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter
                .setCaption(ResManager.loadKDString("公告预览", "SrmRecruitEdit_3", "scm-sou-formplugin"));
        showParameter.setPkId(id);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill defaults its org to the org of the current login, and then the editor and the
        // content field are blanked.
        IDataModel dataModel = this.getModel();
        // 默认使用登录时候的组织
        dataModel.setValue("org", RequestContext.get().getOrgId());

        RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
        // The editor is given a single space while the field gets an empty string, so the two
        // differ until a save copies the editor text across.
        richTextEditor.setText(" ");
        this.getModel().setValue("content", "");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The changed flag is cleared right after binding so a freshly shown bill does not count
        // as edited; the tab and editor calls that follow do not go through setValue.
        this.getModel().setDataChanged(false);
        // 激活指定的tab页
        BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabValue() + "tab");
        IDataModel dataModel = this.getModel();
        // 对富文本控件数据进行回填
        if (null != dataModel.getValue("content")) {
            // Only a non-null content is pushed into the editor; a null leaves the editor as it
            // is.
            RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
            richTextEditor.setText(dataModel.getValue("content").toString());
        }
    }


    /**
     * 招募单公告 结束
     */
    private void terninate() {
        // Uses action id "callbackid", which closedCallBack matches to reload the bill.
        openDealPage("srm_recruitend", "callbackid");
    }

    /**
     * 打开处理页面
     *
     * @param pageKey
     * @param actionId
     */
    private void openDealPage(String pageKey, String actionId) {
        Map<String, Object> paramMap = new HashMap<>();
        // The bill's primary key is passed under custom parameter "billid", and the close callback
        // is registered on this plugin so closedCallBack runs when the page closes.
        paramMap.put("billid", this.getModel().getDataEntity().getPkValue());
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), ShowType.Modal));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        // Cast to BillModel because reloading by primary key needs load().
        BillModel model = (BillModel) this.getModel();
        switch (actionId) {
            case "callbackid":
                // Reloading from storage by the current primary key picks up whatever was saved
                // while the page was open, and updateView redraws the controls from the reloaded
                // data.
                model.load(model.getPKValue());
                view.updateView();
                break;
            default:
                break;
        }
        // Runs for every action id: the tab is selected again and the changed flag cleared, so the
        // reload does not leave the bill looking edited.
        BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabValue() + "tab");
        model.setDataChanged(false);
    }

    /**
     * 获取招募单业务状态
     *
     * @return 小写的业务状态字符串
     */
    protected String getStatusTabValue() {
        // Returns the lower-cased bizstatus, or "" when it is null; the tab key is this value plus
        // "tab", so "X" gives "xtab" and a null status gives just "tab".
        DynamicObject recruitObject = this.getModel().getDataEntity();
        String bizStatus = recruitObject.getString("bizstatus");
        return bizStatus == null ? "" : bizStatus.toLowerCase();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IDataModel model = this.getModel();
        // After every operation the editor is refilled from "content", so the two stay in step
        // whatever the operation was; a null content leaves the editor unchanged.
        String text = (String) model.getValue("content");
        RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
        if (null != text) {
            richTextEditor.setText(text);
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // Only after audit, unaudit, push or terminate is the status tab selected again from
            // the current business status; other operations leave the tab alone.
            case "audit":
            case "unaudit":
            case "push":
            case "terminate":
                BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabValue() + "tab");
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
    }
}
