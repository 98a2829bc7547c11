/*
 * Runs the evaluation plan tree list. Toolbar buttons gate new plans on the current tree node,
 * open the index and grade lists in new tabs, and block scorer changes for plans still in save
 * status. When the changescorer operation succeeds, a modal srm_changeusers page opens with the
 * ids it passed, and closing it with action "callbackid" refreshes the list. The tree is limited to
 * the evatype group, list rows are limited to enabled evaluation types, and the tree button panel
 * is hidden.
 */
package kd.scm.srm.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 评估计划列表
 */
public class SrmSchemeList extends AbstractTreeListPlugin {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();

        switch (key) {
            case "tblnew":
                // New is cancelled whenever verifycurrentNode returns false for the current list
                // view.
                evt.setCancel(!SrmCommonUtil.verifycurrentNode((IListView) getView()));
                break;
            case "tblindex":
                // closedCallBack has no branch for "tblindex" or "tblgrade", so closing these
                // pages only runs the base handling.
                CloseCallBack closeCallBack = new CloseCallBack(this, "tblindex");
                OpenFormUtil.openListPage(this.getView(), "srm_index", ShowType.MainNewTabPage, null, null, closeCallBack);
                break;
            case "tblgrade":
                OpenFormUtil.openListPage(this.getView(), "srm_grade", ShowType.MainNewTabPage, null, null, new CloseCallBack(this, "tblgrade"));
                break;
            case "changescorer":
                // checkStatus returns true when at least one selected plan is in save status. One
                // such row blocks the whole change.
                if (checkStatus()) {
                    this.getView().showMessage(ResManager.loadKDString("所选择的的数据中有保存状态的数据，不能进行变更，请重新选择。", "SrmSchemeList_0", "scm-srm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查选中的评估计划中是否有保存状态的数据，有则不能进行变更
     */
    private boolean checkStatus() {
        // Looks up plans by the primary keys selected in billlistap, combined with the SAVE status
        // value. The result is one exists query rather than a load of rows.
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] selectids = list.getSelectedRows().getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", selectids);
        QFilter statusFilter = new QFilter("status", "=", BillStatusEnum.SAVE.getVal());
        ORM orm = ORM.create();
        return orm.exists("srm_scheme", new QFilter[]{idFilter, statusFilter});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String itemKey = e.getOperateKey();

        switch (itemKey) {
            case "changescorer":
                // Does nothing when no row succeeded, so the modal opens only after at least one
                // plan passed the operation.
                if (e.getOperationResult().getSuccessPkIds().size() <= 0) {
                    return;
                }
                Map<String, Object> paramMap = new HashMap<>();
                // Only the ids that the operation reported as successful go to the modal.
                Object[] objects = e.getOperationResult().getSuccessPkIds().toArray();
                paramMap.put("selectids", objects);
                OpenFormUtil.openDynamicPage(this.getView(), "srm_changeusers", ShowType.Modal, paramMap, new CloseCallBack(this, "callbackid"));
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only "callbackid", set when srm_changeusers is opened, triggers the refresh.
        if (actionId.equals("callbackid")) {
            this.getView().invokeOperation("refresh");
        } else if ("tblclass".equals(actionId)) {
            // Closing a page with action "tblclass" clears the page cache entry of the same name.
            this.getPageCache().remove("tblclass");
        }
    }
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // 设置树形结构过滤
        setTreeFilter();
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // 设置树形结构过滤
        setTreeFilter();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Every list query gets this filter on top of the base filter, so plans whose evaluation
        // type is disabled never show.
        e.addCustomQFilter(new QFilter("evatype.enable", "=", true));
    }
    /**
     * 存在分组属性时，树形结构只显示分组编码为evatype的节点
     */
    private void setTreeFilter() {
        // Runs on both initialize and refresh so the evatype group filter is applied again each
        // time. Nothing is added when the tree has no group property.
        if (getTreeModel().getGroupProp() != null) {
            getTreeModel().getTreeFilter().add(new QFilter("group.number", "=", "evatype"));
        }
    }
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏树按钮面板
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_treebtn"});
    }
}
