/*
 * Runs the component list, which serves two entity families chosen by isNewConponent. Portal lists
 * use srm_portal_component and srm_portal_compgroup, and all other lists use srm_component and
 * srm_compgroup. New and modify clicks and number hyperlinks are cancelled and rerouted: the
 * component's group is resolved, the group's compobject picks the entity form, and that form opens
 * modally with the group id. Portal deletes go through a confirmation and then the same group
 * lookup. Closing the form, or finishing enable, disable or delete, refreshes the list.
 */
package kd.scm.srm.formplugin.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmCommUtil;

/**
 * @Description 组件的列表插件
 */
public class  SrmComponentList extends AbstractListPlugin {

    /**
     * Tip shown when no usable leaf group is selected; both newComponent and getopComponentGroup
     * use it.
     */
    private String getInfo() {
        return ResManager.loadKDString("请在左树选择合适的组件类型(叶节点)，再“新增”或“修改”组件。",
                "SrmComponentList_0", "scm-srm-formplugin", new Object[0]);
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "tblnew":
                // The standard new action is cancelled so the component opens under the entity
                // form of the selected group instead.
                evt.setCancel(true);
                if(isNewConponent())
                {
                    SrmCommUtil.isNewPermission();
                }
                this.newComponent();
                break;
            case "tblmodify":
                evt.setCancel(true);

                // A zero id means no usable selected row, so nothing opens.
                long billId = SrmCommonUtil.getBillSelectedId(this.getView(), this.getControl("billlistap"));
                if (billId == 0) {
                    return;
                }
                this.editComponent(billId);
                break;
            case "tbldel":
                // Only portal lists replace the standard delete with a confirmation that ends in
                // delete(); other lists let the built-in delete run.
                if(isNewConponent())
                {
                    evt.setCancel(true);
                    this.getView().showConfirm(ResManager.loadKDString("删除记录后将无法恢复， 确定要删除该记录吗？",
                            "SrmComponentList_2", "scm-srm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isdelete"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // These operations change which rows show or how they look, so the list is refreshed.
        if("disable".equals(afterDoOperationEventArgs.getOperateKey()) || "delete".equals(afterDoOperationEventArgs.getOperateKey()) ||
                "enable".equals(afterDoOperationEventArgs.getOperateKey())){
            this.getView().invokeOperation("refresh");
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Clicking the number column opens the component through editComponent instead of the
        // default view.
        if (StringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            BillList list = this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            if (Objects.isNull(currentSelectedRowInfo)) {
                return;
            }
            // The cast assumes the list's primary key is a long.
            long billId = (long)currentSelectedRowInfo.getPrimaryKeyValue();
            this.editComponent(billId);
        }
    }

    /**
     * @Description 新增组件
     */
    private void newComponent() {
        IListView listView = (IListView) this.getView();
        ITreeListView treeListView = listView.getTreeListView();
        Object parentId = treeListView.getTreeModel().getRoot().getId();
        Object groupId = treeListView.getTreeModel().getCurrentNodeId();
        // No node or the root node means no group is chosen; getopComponentGroup later also
        // requires the node to be a leaf.
        if (groupId == null || groupId.equals(parentId)) {
            this.getView().showTipNotification(this.getInfo());
            return;
        }
        // For example, selecting group node 1001 opens the add form with group_id 1001 and no bill
        // id.
        this.openComponentPage(Long.parseLong(groupId.toString()), null, BillOperationStatus.ADDNEW);
    }

    /**
     * @Description 修改组件
     */
    private void editComponent(Object billId) {
        // The component's group decides which form opens, so the record is loaded first; a missing
        // record has already shown a tip.
        DynamicObject obj = queryComponent(billId);
        if (Objects.isNull(obj)) {
            return;
        }
        long groupId = (long) obj.getDynamicObject("group").getPkValue();
        this.openComponentPage(groupId, billId, BillOperationStatus.EDIT);
    }


    private DynamicObject queryComponent(Object billId) {
        String entity = null;
        // Portal lists read srm_portal_component and also call SrmCommUtil.isModifyPermission;
        // edit and delete both pass through here.
        if(isNewConponent()){
            entity = "srm_portal_component";
            SrmCommUtil.isModifyPermission();
        }
        else
        {
            entity = "srm_component";
        }

        // 查询单据的上级节点
        DynamicObject obj = QueryRecordUtil.queryRecordSet(entity, "group", "id", billId,
                null, null, null, null, null, null, null,
                "loadOne", null);
        // The tip is shown here so that callers only need to check for null and return.
        if (obj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有符合条件的记录，不能处理。", "SrmComponentList_1",
                    "scm-srm-formplugin", new Object[0]));
            return null;
        }
        return obj;
    }

    // 获得配置的信息
    private DynamicObject getopComponentGroup(long groupId) {
        String groupEntity = null;
        if(isNewConponent()){
            groupEntity = "srm_portal_compgroup";
        }
        else
        {
            groupEntity = "srm_compgroup";
        }
        // Reads compobject of the group with this id only when isleaf is 1, so a non-leaf group
        // yields null and the shared tip.
        DynamicObject obj = QueryRecordUtil.queryRecordSet(groupEntity,
                "compobject", "id", groupId,
                "isleaf", "1", null, null,
                null, null, null,
                "loadOne", null);
        if (obj == null) {
            this.getView().showTipNotification(this.getInfo());
            return null;
        }
        return obj;
    }

    /**
     * @param groupId    分组的Id
     * @param openStatus 当前的操作状态
     * @Description 点击新增或者修改按钮，跳转到组件页面
     */
    private void openComponentPage(long groupId, Object billId, BillOperationStatus openStatus) {
        DynamicObject obj = getopComponentGroup(groupId);
        if (obj == null) {
            return;
        }

        // 获取标准单据，如果没有就获取默认的标准单据
        String entityName = null;
        // compobject names the entity used for components of this group. When it is empty, the
        // list family's default applies, for example srm_portal_component on a portal list.
        DynamicObject object = obj.getDynamicObject("compobject");
        if (object == null) {
            entityName = "srm_component";
            if(isNewConponent())
            {
                entityName = "srm_portal_component";
            }
        } else {
            entityName = object.getString("number");
        }

        // group_id lets the opened form tie the component to its group; the callbackid close
        // callback makes closedCallBack refresh the list.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("group_id", groupId);
        OpenFormUtil.openBasePage(this.getView(), entityName, billId,
                openStatus, ShowType.Modal, paramMap, new CloseCallBack(this, "callbackid"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Deletion runs only for the isdelete confirmation answered Yes.
        if ("isdelete".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.delete();
        }
    }

    private void delete() {
        // The selection is read again here, after the confirmation dialog has closed.
        long deleteId = SrmCommonUtil.getBillSelectedId(this.getView(), this.getControl("billlistap"));
        if (deleteId == 0) {
            return;
        }

        DynamicObject componentObj = queryComponent(deleteId);
        if (componentObj == null) {
            return;
        }

        long groupId = (long) componentObj.getDynamicObject("group").getPkValue();
        // Resolving the group again repeats the leaf check, so a component whose group is no
        // longer a leaf is not deleted.
        DynamicObject groupObject = getopComponentGroup(groupId);
        if (groupObject == null) {
            return;
        }

        // 获取标准单据，如果没有就获取默认的标准单据
        String entityName = null;
        DynamicObject object = groupObject.getDynamicObject("compobject");
        if (object == null) {
            entityName = "srm_component";
            if(isNewConponent())
            {
                entityName = "srm_portal_component";
            }
        } else {
            entityName = object.getString("number");
        }
        Object[] ids = new Object[]{deleteId};
        // The delete operation runs on whichever entity the group resolved to, for the single
        // selected id.
        OperationResult delete = OperationServiceHelper.executeOperate("delete", entityName, ids, OperateOption.create());
        // Message text is built first from the operation's error infos, tab-separated; only when
        // these give nothing does it fall back to each validation error's messages.
        if(Objects.nonNull(delete) && !delete.isSuccess()){
            List<OperateErrorInfo> allErrorInfo = delete.getAllErrorInfo();
            StringBuilder stringBuilder = new StringBuilder(12);
            for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                stringBuilder.append(operateErrorInfo.getMessage()).append('\t');
            }
            if(stringBuilder.length() == 0){
                ValidateResultCollection validateResult = delete.getValidateResult();
                if(Objects.nonNull(validateResult)){
                    List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                    if(Objects.nonNull(validateErrors)){
                        for (ValidateResult validateError : validateErrors) {
                            List<OperateErrorInfo> allErrorInfo1 = validateError.getAllErrorInfo();
                            if( Objects.nonNull(allErrorInfo1)){
                                for (OperateErrorInfo operateErrorInfo : allErrorInfo1) {
                                    String message = operateErrorInfo.getMessage();
                                    stringBuilder.append(message);
                                }
                            }
                        }
                    }
                }
            }
            this.getView().showTipNotification(stringBuilder.toString());
        }
        // The list is refreshed whether or not the delete succeeded.
        this.getView().invokeOperation("refresh");
    }
    
    //判断是不是新平台的组件
    private boolean isNewConponent() {
    	// The cast assumes a list view, whose show parameter carries the bill form id.
    	String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
    	// These three bill forms mark the portal component family.
    	if("srm_portal_component".equals(billFormId) || "srm_portal_comptopinfo".equals(billFormId) || "srm_portal_compbottominfo".equals(billFormId))
    		return true;
    	return false;
    }

}
